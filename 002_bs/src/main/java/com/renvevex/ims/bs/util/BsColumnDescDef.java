/*
 * Declares the column descriptors for the business tables of an inventory, production and
 * equipment system, one interface constant per column. Each field builds a ColumnDesc from a
 * display label and a base descriptor, usually taken from ColumnDescDef. Status-like fields also
 * pass a lambda that registers the allowed stored values and their labels through addMapValue:
 * integer keys for STAT-based columns, and string keys for code-based lists such as transaction,
 * event, scheme and table codes. A few lists also pass a colour string for each value. Every field
 * of an interface is implicitly public, static and final, so the mixed modifiers below all mean
 * the same thing, and the constants are built in textual order when the interface is initialized.
 * A simple name such as QTY or STAT resolves to a field declared in this interface before any
 * constant inherited through CoreColumnDescDef, and a field can use such a name only after its
 * declaration.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Column descriptors for business data such as materials, customers, packaging,
 * soldering and moisture-sensitive control, each with its display label and value type.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

	/*
	 * The plain type names used unqualified below. QTY and STAT are declared further down with
	 * labels of their own.
	 */
	public static final ColumnDesc CODE = ColumnDescDef.CODE;
	/**
	 * Because these aliases are declared here, they hide any same-named constant inherited through
	 * CoreColumnDescDef, so later fields can write NAME, CODE and the like without the
	 * ColumnDescDef prefix and still get the library descriptor.
	 */
	public static final ColumnDesc NAME = ColumnDescDef.NAME;
	/**
	 * Referenced by simple name in the later boolean columns such as NOT_MERGE, ENABLE_OQC and
	 * LOCGRP_FLAG.
	 */
	public static final ColumnDesc BOOL = ColumnDescDef.BOOL;
	/**
	 * Referenced by simple name in the production timing columns near the end, for example
	 * LD_EDATE, TSE_DATE and the first and last step dates.
	 */
	public static final ColumnDesc DATE = ColumnDescDef.DATE;
	/**
	 * Referenced by simple name in TRX_SEQ and OPT_TIMES; most other integer columns write
	 * ColumnDescDef.INT in full.
	 */
	public static final ColumnDesc INT = ColumnDescDef.INT;
	/**
	 * Referenced by simple name in TRAN_INC and EXCE_HAND_INC, sequence columns that need the
	 * 64-bit base rather than INT.
	 */
	public static final ColumnDesc INT64 = ColumnDescDef.INT64;
	/**
	 * Referenced by simple name in STS_TRX_DATA, EXC_INFO and STOP_IBOX_CODES, which hold long
	 * free text.
	 */
	public static final ColumnDesc STR_MAX = ColumnDescDef.STR_MAX;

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
		// Key 1 labels the exposure unit as hours and key 2 as years. No other key is registered,
		// and unlike many lists in this interface there is no 0 meaning unknown.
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
		// Key 0 defers to the organisation-level policy instead of naming a rule. Keys 1 to 3
		// carry the same rules as FL_RULE further down, which has no key 0 and so cannot express
		// the deferral.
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
		// Keys 1 and 2 mean serial and container LPN, the same as keys 1 and 2 of LABEL_TYPE and
		// LPN_TYPE; LABEL_TYPE goes on to key 10.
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
		// MAIN_SPCL below repeats these five keys with identical labels, so a material and its
		// main material are classified on the same 1 to 5 scale.
		column.addMapValue(1, "普通物料");
		column.addMapValue(2, "锡膏");
		column.addMapValue(3, "胶水");
		column.addMapValue(4, "PCB");
		column.addMapValue(5, "辅料");
	});
	/** 主料特殊分类 */
	public static final ColumnDesc MAIN_SPCL = new ColumnDesc("主料特殊分类", ColumnDescDef.STAT, (column) -> {
		// Kept identical to MTRL_SPCL. A change to one list needs the same change here, or the two
		// columns will label the same stored number differently.
		column.addMapValue(1, "普通物料");
		column.addMapValue(2, "锡膏");
		column.addMapValue(3, "胶水");
		column.addMapValue(4, "PCB");
		column.addMapValue(5, "辅料");
	});
	/** 生产阶段分类 */
	public static final ColumnDesc MTRL_PTYPE = new ColumnDesc("生产阶段分类", ColumnDescDef.STAT, (column) -> {
		// Key 0 is the unclassified default. Keys 1 to 3 run from raw material through
		// semi-finished to finished goods, so a higher key means a later production stage.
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
		// The ABC class is stored as 1, 2 and 3 rather than as letters. FIFO_A to FIFO_C,
		// A_RT_DAYS to C_RT_DAYS and MO_OMTRL_TYPE refer to these classes by letter, so class A is
		// the stored value 1.
		column.addMapValue(1, "A");
		column.addMapValue(2, "B");
		column.addMapValue(3, "C");
	});
	/** 管理方式*/
	public static final ColumnDesc MG_TYPE = new ColumnDesc("管理方式",ColumnDescDef.STAT,(column)->{
		// Three management modes: by LPN, by part number and by batch. SMD_MG_TYPE further down
		// also uses keys 1 and 2 but with other meanings (quantity and ID), so a value read from
		// one column must not be labelled with the other list.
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
		// Key 0 is the general default. Keys 1 and 2 pick the machining-equipment and PCB industry
		// variants, which are also keys 8 and 9 of ORG_PRODUCT_CLASS and, in the opposite order,
		// keys 5 and 4 of PHASE_TYPE.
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
		// The keys line up as if bit 0 meant automatic outbound and bit 1 automatic inbound: 1 is
		// outbound only, 2 is inbound only, 3 = 1 + 2 is both, and 0 is neither.
		column.addMapValue(0, "不自动入库");
		column.addMapValue(1, "自动出库");
		column.addMapValue(2, "自动入库");
		column.addMapValue(3, "自动出入库");
	});
	/** 物料类型 */
	public static final ColumnDesc MACHINE_TYPE = new ColumnDesc("物料类型", ColumnDescDef.STAT, (column) -> {
		// Keys 0 to 4 cover equipment, moulds and fixtures, spare parts, gauges and inspection
		// tools. The numbering starts at 0 with a real kind, not with an unknown value.
		column.addMapValue(0, "设备");
		column.addMapValue(1, "模治具");
		column.addMapValue(2, "备件");
		column.addMapValue(3, "量具");
		column.addMapValue(4, "检具");
	});
	/** 板面生产顺序 */
	public static final ColumnDesc FIRST_BOM_SIDE = new ColumnDesc("板面生产顺序", ColumnDescDef.STAT, (column) -> {
		// Key 0 means side order does not matter, and keys 1 and 2 fix top then bottom or bottom
		// then top. Side numbering 1 for top and 2 for bottom matches SIDE_FLAG and BOM_SIDE.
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
		// Paste type 1 is ordinary and 2 is room-temperature. No 0 or unknown key is defined.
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
		// Only keys 0, 2 and 3 are registered: no control, refreeze before use, and mark as used
		// up. There is no key 1, so the values do not form a dense range.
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
		// Key 0 turns off quantity control for paste and glue, and key 1 controls by quantity.
		// INIT_LQTY below is the initial-quantity column.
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
		// Moisture-sensitive part states from 0 (original pack) through opened, baking and
		// resealed to 4 (humidity cabinet). The wording matches the events EVT_WMS00010 to
		// EVT_WMS00014 in EVT_CODE.
		column.addMapValue(0, "原包装");
		column.addMapValue(1, "拆包");
		column.addMapValue(2, "烘烤");
		column.addMapValue(3, "封包");
		column.addMapValue(4, "恒温恒湿箱");
	});
	/** 锡膏/胶水状态 */
	public static final ColumnDesc SP_STAT =  new ColumnDesc("锡膏/胶水状态",ColumnDescDef.STAT,(column)->{
		// Twelve states numbered 0 to 11 for paste and glue: original pack, warming start and end,
		// stirring start and end, opened, tack test, issued, frozen, checked, used up and
		// returned. EVT_WMS00001 to EVT_WMS00009 in EVT_CODE carry matching wording.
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
		// Quality is 1 unknown, 2 good and 3 defective. ONLINE_CHK_QLTY further down uses 0
		// unknown, 1 good and 2 bad, so good is 2 here but 1 there.
		column.addMapValue(1, "未知");
		column.addMapValue(2, "良品");
		column.addMapValue(3, "不良品");
	});
	/** 锁定类型 */
	public static final ColumnDesc LPN_LOCK_TYPE = new ColumnDesc("锁定类型",ColumnDescDef.STAT,(column)->{
		// Key 0 means unlocked, and keys 1 to 9 each name the process that holds the lock. Keys 5,
		// 6 and 8 share their labels with keys 0, 1 and 5 of SWH_DMD_TYPE, the storage device
		// kinds.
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

    /**
     * Written without modifiers, yet as an interface field it is still public, static and final.
     * Keys 0 to 25 name the dimensions a stock comparison can use, most of them matching a column
     * declared here: for example 1 LPN, 12 D/C, 20 outer LPN, 22 SKU code and 25 customer-return
     * code.
     */
    ColumnDesc COMPARE_FIELDS = new ColumnDesc("对比维度", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "组织编码");
        column.addMapValue(1, "LPN");
        column.addMapValue(2, "物料编码");
        column.addMapValue(3, "质量状态");
        column.addMapValue(4, "仓库编码");
        column.addMapValue(5, "采购单编码");
        column.addMapValue(6, "ASN");
        column.addMapValue(7, "储位编码");
        column.addMapValue(8, "供应商编码");
        column.addMapValue(9, "供应商物料编码");
        column.addMapValue(10, "生产批次");
        column.addMapValue(11, "ERP批次");
        column.addMapValue(12, "D/C");
        column.addMapValue(13, "生产日期");
        column.addMapValue(14, "制造商编码");
        column.addMapValue(15, "制造商物料编码");
        column.addMapValue(16, "客户编码");
        column.addMapValue(17, "客户物料编码");
        column.addMapValue(18, "已报废");
        column.addMapValue(19, "入库确认单编码");
        column.addMapValue(20, "外层LPN");
        column.addMapValue(21, "红牌");
        column.addMapValue(22, "SKU编码");
        column.addMapValue(23, "国家地区编码");
        column.addMapValue(24, "备注");
        column.addMapValue(25, "客退编码");
    });

    /**
     * The four WMS_*_QTY columns make up one reconciliation row: stock in IMS, quantity still in
     * the queue, stock reported by the third-party system, and the difference between them.
     */
    ColumnDesc WMS_IMS_QTY = new ColumnDesc("IMS库存数量", ColumnDescDef.QTY);

    ColumnDesc WMS_QUEUE_QTY = new ColumnDesc("队列数量", ColumnDescDef.QTY);

    ColumnDesc WMS_THIRD_QTY = new ColumnDesc("第三方库存数量", ColumnDescDef.QTY);

    ColumnDesc WMS_DIFF_QTY = new ColumnDesc("差异数量", ColumnDescDef.QTY);

    /**
     * Holds the document number linked to a lock; it goes with LPN_LOCK_TYPE, whose value says
     * which process holds the lock.
     */
    ColumnDesc REF_LOCK_CODE = new ColumnDesc("锁定关联单号", ColumnDescDef.CODE);

    /**
     * The three BS_LPN_STOCK_LPN_*_QTY columns split one LPN's stock by quality state, matching
     * the good, defective and unknown states of QLTY_STAT.
     */
    ColumnDesc BS_LPN_STOCK_LPN_OK_QTY = new ColumnDesc("良品数量", ColumnDescDef.QTY);

    ColumnDesc BS_LPN_STOCK_LPN_NG_QTY = new ColumnDesc("不良品数量", ColumnDescDef.QTY);

    ColumnDesc BS_LPN_STOCK_LPN_UNDEFIND_QTY = new ColumnDesc("未知数量", ColumnDescDef.QTY);

    /**
     * 【基础】超期状态列对象定义
     */
    ColumnDesc QC_EXCEED_STAT = new ColumnDesc("超期状态", ColumnDescDef.STAT, column -> {
        // Key 1 is expired, 2 about to expire, 3 normal and 4 waiting to be scrapped. The keys do
        // not run in order of severity, since normal (3) sits between the warning state and the
        // scrap state.
        column.addMapValue(1, "已超期");
        column.addMapValue(2, "预超期");
        column.addMapValue(3, "正常");
        column.addMapValue(4, "待报废");
    });

    ColumnDesc LAST_RT_DATE = new ColumnDesc("最近退料时间", ColumnDescDef.DATE);

    /**
     * Latest inbound time. Together with LAST_RT_DATE above it gives the most recent in and return
     * dates of a stock row.
     */
    ColumnDesc WMS_LAST_INDATE = new ColumnDesc("最近入库时间", ColumnDescDef.DATE);

    /**
     * Stock age is a QTY column. WMS_STORE_COMPARISON below chooses the reference date it is
     * compared against: receipt time (0, held in RO_DATE) or the FIFO date (1, held in FIFO_DATE).
     */
    ColumnDesc WMS_STORE_AGE = new ColumnDesc("库龄", ColumnDescDef.QTY);

    /**
     * Overdue days use the QTY base, while the stagnant-day thresholds below (WMS_RT_DAYS and
     * A_RT_DAYS to C_RT_DAYS) use INT.
     */
    ColumnDesc WMS_EXP_DAYS = new ColumnDesc("超期天数", ColumnDescDef.QTY);

    /**
     * 库龄对比栏位描述
     */
    ColumnDesc WMS_STORE_COMPARISON = new ColumnDesc("库龄对比栏位", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "收料时间");
        column.addMapValue(1, "FIFO判断日期");
    });

    ColumnDesc IS_STORE_INFO = new ColumnDesc("显示库存明细", ColumnDescDef.BOOL);

    ColumnDesc WMS_IS_EXPIRED = new ColumnDesc("已超期", ColumnDescDef.BOOL);

    /**
     * The general stagnant-day threshold. A_RT_DAYS to C_RT_DAYS give separate values for the A, B
     * and C classes of MTRL_LEV, stored as 1, 2 and 3 there.
     */
    ColumnDesc WMS_RT_DAYS = new ColumnDesc("呆滞天数", ColumnDescDef.INT);

    ColumnDesc A_RT_DAYS = new ColumnDesc("A材呆滞天数", ColumnDescDef.INT);

    ColumnDesc B_RT_DAYS = new ColumnDesc("B材呆滞天数", ColumnDescDef.INT);

    ColumnDesc C_RT_DAYS = new ColumnDesc("C材呆滞天数", ColumnDescDef.INT);

    ColumnDesc TC_CODE = new ColumnDesc("承运商编码", ColumnDescDef.CODE);

    ColumnDesc TC_NAME = new ColumnDesc("承运商名称", ColumnDescDef.NAME);

    /**
     * Warehouse code. DEF_STORE_CODE, TO_STORE_CODE, BOF_STORE_CODE, EOF_STORE_CODE,
     * SITE_STORE_CODE, OUT_STORE_CODE, IN_STORE_CODE, AUTOIN_STORE_CODE and BAD_STORE_CODE reuse
     * the same CODE base with labels for their roles.
     */
    ColumnDesc STORE_CODE = new ColumnDesc("仓库编码", ColumnDescDef.CODE);

    ColumnDesc STORE_NAME = new ColumnDesc("仓库名称", ColumnDescDef.NAME);

    /**
     * The warehouse's code in the ERP, kept beside the internal STORE_CODE. ERP_MTRL_CODE,
     * ERP_CUST_CODE, ERP_SUP_CODE, ERP_MF_CODE and ERP_WC_CODE pair with their internal codes in
     * the same way.
     */
    ColumnDesc ERP_STORE_CODE = new ColumnDesc("ERP仓库编码", ColumnDescDef.CODE);

    /**
     * Warehouse kinds: 1 good, 2 defective, 3 scrap and 4 waiting for inspection. The good,
     * defective and scrap transfer codes BS0030 to BS0035 and BS0047 to BS0049 in TRX_TYPE use the
     * same three stock kinds.
     */
    ColumnDesc STORE_TYPE = new ColumnDesc("仓库类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "良品仓");
        column.addMapValue(2, "不良品仓");
        column.addMapValue(3, "报废仓");
        column.addMapValue(4, "待检仓");
    });

    /**
     * Key 1 is the material class and key 2 covers other assets.
     */
    ColumnDesc PPT_TYPE = new ColumnDesc("属性类别", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "物料类");
        column.addMapValue(2, "其它资产类");
    });

    /**
     * IS_VIRTUAL, IS_BONDED and IS_CONSIGN are separate boolean columns, so one warehouse can
     * carry any combination of the three flags.
     */
    ColumnDesc IS_VIRTUAL = new ColumnDesc("虚拟仓", ColumnDescDef.BOOL);

    ColumnDesc IS_BONDED = new ColumnDesc("保税", ColumnDescDef.BOOL);

    ColumnDesc IS_CONSIGN = new ColumnDesc("寄售仓", ColumnDescDef.BOOL);

    /**
     * Storage area, rack and location each have their own code column after the warehouse. Area
     * and rack also have a name column, while the location here has a code only.
     */
    ColumnDesc STORESUB_CODE = new ColumnDesc("库区编码", ColumnDescDef.CODE);

    ColumnDesc STORESUB_NAME = new ColumnDesc("库区名称", ColumnDescDef.NAME);

    ColumnDesc STORERACK_CODE = new ColumnDesc("货架编码", ColumnDescDef.CODE);

    ColumnDesc STORERACK_NAME = new ColumnDesc("货架名称", ColumnDescDef.NAME);

    ColumnDesc STORELOC_CODE = new ColumnDesc("储位编码", ColumnDescDef.CODE);

    /**
     * Key 1 is a fixed location and 2 a movable one.
     */
    ColumnDesc STORELOC_TYPE = new ColumnDesc("储位类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "固定储位");
        column.addMapValue(2, "移动储位");
    });

    /**
     * Marks a location as part of storage equipment. The equipment, layer and slot are held in
     * SWH_DEV_CODE, SWH_DEVLAYER_NO and SWH_LOC_NO.
     */
    ColumnDesc IS_SWH_LOC = new ColumnDesc("仓储设备储位", ColumnDescDef.BOOL);

    ColumnDesc SWH_DEV_CODE = new ColumnDesc("仓储设备编码", ColumnDescDef.CODE);

    ColumnDesc SWH_DEVLAYER_NO = new ColumnDesc("层号", ColumnDescDef.INT);

    ColumnDesc SWH_LOC_NO = new ColumnDesc("位号", ColumnDescDef.INT);

    /**
     * Key 0 is unknown, 1 normal and 2 abnormal, and SWH_ERRMSG holds the error text.
     * ONLINELOC_STAT further down uses the same three keys.
     */
    ColumnDesc SWH_LOC_STAT = new ColumnDesc("仓储储位状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
    });

    ColumnDesc SWH_ERRMSG = new ColumnDesc("异常信息", ColumnDescDef.STR_MAX);

    /**
     * The shelf face is free CODE text, unlike SWH_OPT_SIDE below, which limits the operating face
     * to the keys 0 to 2.
     */
    ColumnDesc SWH_DEV_SIDE = new ColumnDesc("货架面", ColumnDescDef.CODE);

    ColumnDesc SWH_AREA = new ColumnDesc("区域", ColumnDescDef.CODE);

    ColumnDesc SWH_LOC_LAYER = new ColumnDesc("位号层", ColumnDescDef.INT);

    /**
     * Key 0 is undefined, 1 front and 2 back; 1 and 2 follow the same top and bottom order as the
     * board sides in SIDE_FLAG.
     */
    ColumnDesc SWH_OPT_SIDE = new ColumnDesc("设备操作面", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "正面");
        column.addMapValue(2, "反面");
    });

    /**
     * Key 1 is a specified location, 3 a default location, and 2 combines the two.
     */
    ColumnDesc STORELOC_CLASS = new ColumnDesc("指定类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "指定");
        column.addMapValue(2, "指定+默认");
        column.addMapValue(3, "默认");
    });

    /**
     * Size code for moisture-sensitive parts. MSD_SI_NAME further down is its name, and MSD_BE_ID
     * is the code of the related bake condition.
     */
    ColumnDesc MSD_SI_CODE = new ColumnDesc("尺寸编码", ColumnDescDef.CODE);

    ColumnDesc MSD_BE_ID = new ColumnDesc("烘烤条件代码", ColumnDescDef.CODE);

    /**
     * The numbering-rule columns that follow are labelled prefix, serial width, serial radix, date
     * radix, content, combination code and maximum value.
     */
    ColumnDesc DN_RULE_CODE = new ColumnDesc("规则编码", ColumnDescDef.CODE);

    ColumnDesc DN_RULE_NAME = new ColumnDesc("规则名称", ColumnDescDef.NAME);

    ColumnDesc PREFIX = new ColumnDesc("前缀", ColumnDescDef.CODE);

    /**
     * A width of n digits in radix b can hold b to the power n distinct values. Four digits
     * therefore give 10,000 in decimal, 65,536 in hex, 1,048,576 in base 32 and 1,679,616 in base
     * 36.
     */
    ColumnDesc SN_BIT = new ColumnDesc("流水号位数", ColumnDescDef.INT);

    /**
     * Keys 1 to 4 name radix 10, 16, 32 and 36. DATE_BIT_TYPE and SN_CODE repeat exactly these
     * four entries, so the three lists share one numbering.
     */
    ColumnDesc SN_BIT_TYPE = new ColumnDesc("流水号进制", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "十进制");
        column.addMapValue(2, "十六进制");
        column.addMapValue(3, "三十二进制");
        column.addMapValue(4, "三十六进制");
    });

    /**
     * Identical to SN_BIT_TYPE; keep the two lists in step so a radix key means the same thing in
     * both columns.
     */
    ColumnDesc DATE_BIT_TYPE = new ColumnDesc("日期进制", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "十进制");
        column.addMapValue(2, "十六进制");
        column.addMapValue(3, "三十二进制");
        column.addMapValue(4, "三十六进制");
    });

    ColumnDesc RULE_DATA = new ColumnDesc("内容", ColumnDescDef.STR_MAX);

    ColumnDesc COMB_MD5 = new ColumnDesc("组合码", ColumnDescDef.CODE);

    /**
     * An INT column, whereas SN_VALUE and SNO_CURVALUE, which hold serial values, use INT64.
     */
    ColumnDesc SN_MAX_VALUE = new ColumnDesc("最大值", ColumnDescDef.INT);

    ColumnDesc CURRENCY_CODE = new ColumnDesc("币别编码", ColumnDescDef.CODE);

    ColumnDesc CURRENCY_NAME = new ColumnDesc("币别名称", ColumnDescDef.NAME);

    /**
     * The policy code and value pair. ORG_PRM_CODE with ORG_PRM_VALUE and PHASE_PRM_CODE with
     * PHASE_PRM_VALUE repeat the pair, and all of them carry the labels 策略编码 and 策略值, so the field
     * name is what tells them apart.
     */
    ColumnDesc GLOBAL_PRM_CODE = new ColumnDesc("策略编码", ColumnDescDef.CODE);

    ColumnDesc GLOBAL_PRM_VALUE = new ColumnDesc("策略值", ColumnDescDef.REMARK);

    ColumnDesc PRM_CONTROL_TYPE = new ColumnDesc("控件类型", ColumnDescDef.CODE);

    ColumnDesc PRM_RULE = new ColumnDesc("策略值规则", ColumnDescDef.STR_MAX);

    ColumnDesc MSD_SI_NAME = new ColumnDesc("尺寸名称", ColumnDescDef.NAME);

    /**
     * Bake temperature. MSD_BX_TE_L and MSD_BX_TE_H further down give a lower and an upper bound,
     * and MSD_BE_TM next gives the bake time in hours.
     */
    ColumnDesc MSD_BX_TE = new ColumnDesc("烘烤温度", ColumnDescDef.QTY);

    ColumnDesc MSD_BE_TM = new ColumnDesc("烘烤时间（小时）", ColumnDescDef.QTY);

    ColumnDesc ORG_PRM_CODE = new ColumnDesc("策略编码", ColumnDescDef.CODE);

    /**
     * Keys 1 to 9 name the product suites: 1 general, 2 to 7 individual systems, and 8 and 9 the
     * machining and PCB industry kits.
     */
    ColumnDesc ORG_PRODUCT_CLASS = new ColumnDesc("产品分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "通用");
        column.addMapValue(2, "仓库管理系统");
        column.addMapValue(3, "制造执行系统");
        column.addMapValue(4, "企业资产管理系统");
        column.addMapValue(5, "质量控制系统");
        column.addMapValue(6, "设备联网平台");
        column.addMapValue(7, "供应商标签管理系统");
        column.addMapValue(8, "机加装备行业套件");
        column.addMapValue(9, "PCB行业套件");
    });

    /**
     * Policy categories with keys from 0 to 42 and gaps at 35 to 38, 40 and 41. Keys 19 and 33
     * share the label 异常策略, and keys 22 and 30 share 标签策略, so a label alone does not identify its
     * key.
     */
    ColumnDesc PRM_CLASS = new ColumnDesc("策略分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "其它策略");
        column.addMapValue(1, "出库策略");
        column.addMapValue(2, "备料策略");
        column.addMapValue(3, "超发策略");
        column.addMapValue(4, "队列交易策略");
        column.addMapValue(5, "低位预警策略");
        column.addMapValue(6, "领料策略");
        column.addMapValue(7, "补料策略");
        column.addMapValue(8, "维修领料策略");
        column.addMapValue(9, "品质策略");


        column.addMapValue(10, "入库策略");
        column.addMapValue(11, "接料策略");
        column.addMapValue(12, "程序策略");
        column.addMapValue(13, "程序校验策略");
        column.addMapValue(14, "投产策略");
        column.addMapValue(15, "智能转产策略");
        column.addMapValue(16, "EAM策略");

        column.addMapValue(17, "锡膏/胶水策略");
        column.addMapValue(18, "追溯策略");
        column.addMapValue(18, "追溯策略");
        column.addMapValue(19, "异常策略");
        column.addMapValue(20, "关单策略");
        column.addMapValue(21, "计划策略");
        column.addMapValue(22, "标签策略");

        column.addMapValue(23, "BOM策略");
        column.addMapValue(24, "齐套分析策略");
        column.addMapValue(25, "标签组策略");
        column.addMapValue(26, "上架策略");
        column.addMapValue(27, "盘点策略");
        column.addMapValue(28, "检验策略");
        column.addMapValue(29, "采购单策略");
        column.addMapValue(30, "标签策略");
        column.addMapValue(31, "发货单策略");

        column.addMapValue(32, "智能设备策略");
        column.addMapValue(33, "异常策略");
        column.addMapValue(34, "系统对接策略");

        column.addMapValue(39, "工序流转策略");

        column.addMapValue(42, "原材料策略");

    });

    ColumnDesc ORG_PRM_VALUE = new ColumnDesc("策略值", ColumnDescDef.REMARK);

    /**
     * Manufacturer code. ERP_MF_CODE holds the same manufacturer's code in the ERP, and
     * MF_MTRL_CODE is the manufacturer's own part number.
     */
    ColumnDesc MF_CODE = new ColumnDesc("制造商编码", ColumnDescDef.CODE);

    ColumnDesc MF_NAME = new ColumnDesc("制造商名称", ColumnDescDef.NAME);

    ColumnDesc ERP_MF_CODE = new ColumnDesc("ERP制造商编码", ColumnDescDef.CODE);

    /**
     * The contact columns are plain CODE or NAME text. No phone, fax or mail format is attached to
     * them here.
     */
    ColumnDesc CONTACTS_USER = new ColumnDesc("联系人", ColumnDescDef.CODE);

    ColumnDesc CONTACTS_PHONE = new ColumnDesc("联系电话", ColumnDescDef.CODE);

    ColumnDesc CONTACTS_FAX = new ColumnDesc("传真", ColumnDescDef.CODE);

    ColumnDesc CONTACTS_EMAIL = new ColumnDesc("邮件地址", ColumnDescDef.CODE);

    ColumnDesc CONTACTS_ADDR = new ColumnDesc("联系地址", ColumnDescDef.NAME);

    ColumnDesc MF_MTRL_CODE = new ColumnDesc("制造商物料编码", ColumnDescDef.CODE);

    ColumnDesc BARCODE_PREFIX = new ColumnDesc("前缀标识", ColumnDescDef.CODE);

    //设备分类
    public static final ColumnDesc DTYPE_CODE = new ColumnDesc("设备分类编码", ColumnDescDef.CODE);

    public static final ColumnDesc DTYPE_NAME = new ColumnDesc("设备分类名称", ColumnDescDef.NAME);

    //送货地点
    public static final ColumnDesc DN_LOC_CODE = new ColumnDesc("送货地点编码", ColumnDescDef.CODE);

    public static final ColumnDesc DN_LOC_NAME = new ColumnDesc("送货地点名称", ColumnDescDef.NAME);

    public static final ColumnDesc DN_LOC = new ColumnDesc("送货地址", ColumnDescDef.REMARK);

    //设备型号
    public static final ColumnDesc DMD_CODE = new ColumnDesc("设备型号编码", ColumnDescDef.CODE);

    public static final ColumnDesc DMD_NAME = new ColumnDesc("设备型号名称", ColumnDescDef.NAME);

    /**
     * Device model classes 1 to 11. Keys 1 to 4 carry the same devices as keys 1 to 4 of
     * EAM_MD_TYPE, where key 1 is labelled 设备普通分类 instead of 普通分类.
     */
    public static final ColumnDesc DMD_TYPE = new ColumnDesc("特殊分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "普通分类");
        column.addMapValue(2, "贴片设备");
        column.addMapValue(3, "印刷机");
        column.addMapValue(4, "插件设备");
        column.addMapValue(5, "烘烤箱");
        column.addMapValue(6, "恒温恒湿箱");
        column.addMapValue(7, "智能物流机器人");
        column.addMapValue(8, "堆垛机");
        column.addMapValue(9, "提升机");
        column.addMapValue(10, "热处理炉");
        column.addMapValue(11, "注塑机");
    });

    /**
     * String keys SPRO001 to SPRO016 each select the program parsing scheme for one family of
     * placement machines. SPRO010 and SPRO015 are not registered, and SPRO013 is added after
     * SPRO002. PRO_SCH_CODE further down uses its own PRO-prefixed keys, so values from the two
     * lists are not interchangeable.
     */
    public static final ColumnDesc PRO_ANA_ID = new ColumnDesc("程序解析方案", ColumnDescDef.CODE, column -> {
        column.addMapValue("SPRO001", "松下cm402/cm602/cm101");
        column.addMapValue("SPRO002", "松下npm");
        column.addMapValue("SPRO013", "松下bm");
        column.addMapValue("SPRO003", "juki");
        column.addMapValue("SPRO004", "西门子");
        column.addMapValue("SPRO005", "三星");
        column.addMapValue("SPRO006", "富士");
        column.addMapValue("SPRO007", "环球");
        column.addMapValue("SPRO008", "雅马哈");
        column.addMapValue("SPRO009", "飞利浦");
        column.addMapValue("SPRO011", "中禾旭");
        column.addMapValue("SPRO012", "韩华");
        column.addMapValue("SPRO014", "韩国未来");
        column.addMapValue("SPRO016", "路远");
    });

    public static final ColumnDesc IS_VM_DEV = new ColumnDesc("虚拟型号", ColumnDescDef.BOOL);

    public static final ColumnDesc INCL_LOC = new ColumnDesc("管控点位", ColumnDescDef.BOOL);

    /**
     * A switch for daily device checks. DEV_CHK_HOUR next gives the hourly check interval in hours
     * as an INT.
     */
    public static final ColumnDesc IS_DEV_CHK = new ColumnDesc("设备启用日点检", ColumnDescDef.BOOL);

    public static final ColumnDesc DEV_CHK_HOUR = new ColumnDesc("小时点检间隔(小时)", ColumnDescDef.INT);

    /**
     * The only descriptor in this interface built on the AMOUNT base. Registered capital
     * (REG_CAPITAL), by contrast, uses QTY.
     */
    public static final ColumnDesc PRICE = new ColumnDesc("单价", ColumnDescDef.AMOUNT);

    /**
     * Calibration switch. The fields below give an INT warning lead and an INT interval in days,
     * first for internal calibration (IADJ) and then for external calibration (OADJ).
     */
    public static final ColumnDesc NEED_ADJUST = new ColumnDesc("需校准", ColumnDescDef.BOOL);

    public static final ColumnDesc IADJ_WARN_DAY = new ColumnDesc("内部校准提前预警天数", ColumnDescDef.INT);

    public static final ColumnDesc IADJ_EXP_DAY = new ColumnDesc("内部校准间隔天数", ColumnDescDef.INT);

    public static final ColumnDesc OADJ_WARN_DAY = new ColumnDesc("外部校准提前预警天数", ColumnDescDef.INT);

    public static final ColumnDesc OADJ_EXP_DAY = new ColumnDesc("外部校准间隔天数", ColumnDescDef.INT);

    /**
     * Labelled 检验项目编码, the same label as SPL_PRJ_CODE further down; the field names keep the two
     * apart.
     */
    public static final ColumnDesc EAM_ITEM_CODE = new ColumnDesc("检验项目编码", ColumnDescDef.CODE);

    public static final ColumnDesc PURCHASE_URL = new ColumnDesc("采购网址", ColumnDescDef.REMARK);

    //设备
    public static final ColumnDesc DEV_CODE = new ColumnDesc("设备编码", ColumnDescDef.CODE);

    public static final ColumnDesc DEV_NAME = new ColumnDesc("设备名称", ColumnDescDef.NAME);

    public static final ColumnDesc MF_DEV_SN = new ColumnDesc("出厂序列号", ColumnDescDef.CODE);

    public static final ColumnDesc ASSET_CODE = new ColumnDesc("资产编码", ColumnDescDef.CODE);

    /**
     * Workstation code. WU_ID further down carries the same label 工位编码, just as WP_ID carries the
     * label of WP_CODE.
     */
    public static final ColumnDesc WU_CODE = new ColumnDesc("工位编码", ColumnDescDef.CODE);

    /**
     * Device states 1 to 12. MTOOL_STAT and SPARE_STAT number from 0, where 0 means normal, so the
     * same word 报废 is key 6 here but key 3 in those lists.
     */
    public static final ColumnDesc DEV_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "使用中");
        column.addMapValue(2, "闲置");
        column.addMapValue(3, "保养");
        column.addMapValue(4, "维修");
        column.addMapValue(5, "异常");
        column.addMapValue(6, "报废");
        column.addMapValue(7, "待检验");
        column.addMapValue(8, "不良");
        column.addMapValue(9, "待校准");
        column.addMapValue(10, "退货");
        column.addMapValue(11, "丢失");
        column.addMapValue(12, "锁定");
    });

    public static final ColumnDesc SCRAP_TIME = new ColumnDesc("报废时间", ColumnDescDef.DATE);

    public static final ColumnDesc PUR_DATE = new ColumnDesc("购买日期", ColumnDescDef.DATE);

    public static final ColumnDesc INST_DATE = new ColumnDesc("安装日期", ColumnDescDef.DATE);

    public static final ColumnDesc LAST_UK_DATE = new ColumnDesc("最后保养日期", ColumnDescDef.DATE);

    /**
     * Use counts since the last maintenance and in total are QTY columns, while the warning
     * thresholds UK_WARN_TIMES and FW_UK_WARN_TIMES further down are INT.
     */
    public static final ColumnDesc UK_USED_TIMES = new ColumnDesc("保养后使用次数", ColumnDescDef.QTY);

    public static final ColumnDesc TOT_USED_TIMES = new ColumnDesc("总使用次数", ColumnDescDef.QTY);

    public static final ColumnDesc IOT_DEV_CODE = new ColumnDesc("IOT设备编码", ColumnDescDef.CODE);

    public static final ColumnDesc IBOX_CODE = new ColumnDesc("IBOX编码", ColumnDescDef.CODE);

    public static final ColumnDesc IS_BJOINT = new ColumnDesc("联机", ColumnDescDef.BOOL);

    //工序
    public static final ColumnDesc WP_CODE = new ColumnDesc("工序编码", ColumnDescDef.CODE);

    /**
     * The latest internal and external calibration times, the counterparts of the interval columns
     * IADJ_EXP_DAY and OADJ_EXP_DAY above.
     */
    public static final ColumnDesc IADJ_DATE = new ColumnDesc("内部校准时间", ColumnDescDef.DATE);

    public static final ColumnDesc OADJ_DATE = new ColumnDesc("外部校准时间", ColumnDescDef.DATE);

    /**
     * Key 0 is manual, 1 incoming goods receipt and 2 a third-party system. MTOOL_SRC_TYPE and
     * SPARE_SRC_TYPE repeat exactly these keys, while REG_SRC_TYPE starts at 1 for manual and
     * SKU_SRC_TYPE uses 1 for automatic and 2 for manual.
     */
    public static final ColumnDesc DEV_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "手动创建");
        column.addMapValue(1, "来料入库");
        column.addMapValue(2, "第三方系统");
    });

    public static final ColumnDesc IS_NEED_BIND = new ColumnDesc("需绑定供料器", ColumnDescDef.BOOL);

    /**
     * Key 0 is unknown, 1 a single feeder and 2 several feeders. FEED_TYPE further down splits the
     * multi-feeder case into two-in-one and three-in-one.
     */
    public static final ColumnDesc FED_BIND_TYPE = new ColumnDesc("供料器绑定方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "单供料器");
        column.addMapValue(2, "多供料器");
    });

    /**
     * Key 3 combines the scans of keys 1 and 2, the feeder position and the feeder code; key 0
     * turns error-proofing off.
     */
    public static final ColumnDesc ERR_PROOF_TYPE = new ColumnDesc("防错料模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "不管控");
        column.addMapValue(1, "扫描供料器位置");
        column.addMapValue(2, "扫描供料器编码");
        column.addMapValue(3, "扫描供料器位置+供料器编码");
    });

    /**
     * A splice is confirmed either by scanning the LPN (1) or by scanning the feeder code (2); key
     * 0 is unknown.
     */
    public static final ColumnDesc JOINL_TYPE = new ColumnDesc("接料模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "扫描LPN接料");
        column.addMapValue(2, "扫描供料器编码接料");
    });

    public static final ColumnDesc IMP_GERBERA = new ColumnDesc("使用Gerber制作程序", ColumnDescDef.BOOL);

    public static final ColumnDesc IS_CHK_PRCLINE = new ColumnDesc("校验生产程序与排位表匹配", ColumnDescDef.BOOL);

    public static final ColumnDesc SCRAPER_QTY = new ColumnDesc("刮刀数量", ColumnDescDef.INT);

    public static final ColumnDesc MSD_BX_TE_L = new ColumnDesc("烘烤温度下限", ColumnDescDef.QTY);

    public static final ColumnDesc MSD_BX_TE_H = new ColumnDesc("烘烤温度上限", ColumnDescDef.QTY);

    public static final ColumnDesc SAVE_LOG = new ColumnDesc("记录原始生产数据", ColumnDescDef.BOOL);

    public static final ColumnDesc REG_COUNT = new ColumnDesc("记工单生产数", ColumnDescDef.BOOL);

    public static final ColumnDesc PRC_FEED_CHECK = new ColumnDesc("供料器交叉防错", ColumnDescDef.BOOL);

    /**
     * Key 0 means not supported, 1 fully automatic loading and 2 semi-automatic loading by
     * intelligent feeders.
     */
    public static final ColumnDesc AUTO_LD_TYPE = new ColumnDesc("智能供料器自动上料模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "不支持");
        column.addMapValue(1, "全自动（如富士等设备）");
        column.addMapValue(2, "半自动（如松下等设备）");
    });

    /**
     * The start corner for picking from a tray. Keys 1 to 4 go bottom right, top right, top left,
     * bottom left, which is counter-clockwise starting from the bottom right. DEV_TRAY_FD next
     * chooses the axis of advance.
     */
    public static final ColumnDesc DEV_TRAY_PSP = new ColumnDesc("TRAY盘吸取开始点", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "从右下开始");
        column.addMapValue(2, "从右上开始");
        column.addMapValue(3, "从左上开始");
        column.addMapValue(4, "从左下开始");
    });

    /**
     * Together with the start corner from DEV_TRAY_PSP, this chooses whether picking advances
     * along Y (1) or along X (2); key 0 is unknown.
     */
    public static final ColumnDesc DEV_TRAY_FD = new ColumnDesc("TRAY盘吸取前进方向", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "向Y方向前进");
        column.addMapValue(2, "向X方向前进");
    });

    //AGV
    public static final ColumnDesc AGV_MD_CODE = new ColumnDesc("AGV模型编码", ColumnDescDef.CODE);

    public static final ColumnDesc AGV_ROBOT_CODE = new ColumnDesc("AGV机器人编码", ColumnDescDef.CODE);

    public static final ColumnDesc MAX_TASK = new ColumnDesc("任务数上限", ColumnDescDef.INT);

    /**
     * A feeder slot is addressed by partition, position, module and slot number. The _T, _OLD and
     * _NEW variants further down reuse the partition and position columns for target values and
     * for values before and after an adjustment.
     */
    public static final ColumnDesc SUB_CODE = new ColumnDesc("分区", ColumnDescDef.CODE);

    public static final ColumnDesc POS_CODE = new ColumnDesc("位置", ColumnDescDef.CODE);

    public static final ColumnDesc MODULE_NO = new ColumnDesc("模组号", ColumnDescDef.CODE);

    public static final ColumnDesc SLOT_NO = new ColumnDesc("槽位号", ColumnDescDef.CODE);

    public static final ColumnDesc POS_SEQ = new ColumnDesc("位置序号", ColumnDescDef.INT);

    /**
     * Position types 0 to 4: undefined, tape, tray, tube and hand placement. TO_POS_TYPE_T and
     * BS_POS_TYPE_T below copy the same five keys under other labels.
     */
    public static final ColumnDesc POS_TYPE = new ColumnDesc("位置类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "带状");
        column.addMapValue(2, "托盘");
        column.addMapValue(3, "管状");
        column.addMapValue(4, "手贴");
    });

    /**
     * The same five keys as POS_TYPE; only the column label differs.
     */
    public static final ColumnDesc TO_POS_TYPE_T = new ColumnDesc("目的位置类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "带状");
        column.addMapValue(2, "托盘");
        column.addMapValue(3, "管状");
        column.addMapValue(4, "手贴");
    });

    /**
     * A third copy of POS_TYPE's keys. A change to one of the three lists should be made to all of
     * them so the same stored number keeps one meaning.
     */
    public static final ColumnDesc BS_POS_TYPE_T = new ColumnDesc("目标位置类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "带状");
        column.addMapValue(2, "托盘");
        column.addMapValue(3, "管状");
        column.addMapValue(4, "手贴");
    });

    /**
     * Key 0 is no track, 1 the first track and 2 the second. ONE_T_QTY and TWO_T_QTY further down
     * count output per track, and DEV_MODEL keys 2 and 3 refer to the same track numbers.
     */
    public static final ColumnDesc TRACK_NUM = new ColumnDesc("轨道号", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "无");
        column.addMapValue(1, "一轨");
        column.addMapValue(2, "二轨");
    });

    //混吸
    public static final ColumnDesc IS_MIXED = new ColumnDesc("混吸", ColumnDescDef.BOOL);

    //智能备件
    public static final ColumnDesc SMD_CODE = new ColumnDesc("备件型号编码", ColumnDescDef.CODE);

    /**
     * Declared with its own label 数量, this field hides any QTY inherited through CoreColumnDescDef
     * from every use by simple name in this interface. Fields further down that write QTY
     * unqualified, such as T_QTY and P_RATE, therefore pass this descriptor as their base, while
     * fields that write ColumnDescDef.QTY keep the library one.
     */
    public static final ColumnDesc QTY = new ColumnDesc("数量", ColumnDescDef.QTY);

    public static final ColumnDesc MANAGER_EMP_CODE = new ColumnDesc("管理人", ColumnDescDef.CODE);

    public static final ColumnDesc MANAGER_EMP_NAME = new ColumnDesc("管理人名称", ColumnDescDef.NAME);

    //工装
    public static final ColumnDesc MTTYPE_CODE = new ColumnDesc("工装分类编码", ColumnDescDef.CODE);

    public static final ColumnDesc MTTYPE_NAME = new ColumnDesc("工装分类名称", ColumnDescDef.NAME);

    /**
     * Tooling model code and name. The _M variants carry labels for moulds and fixtures and use
     * the same CODE and NAME bases.
     */
    public static final ColumnDesc MMD_CODE = new ColumnDesc("工装型号编码", ColumnDescDef.CODE);

    public static final ColumnDesc MMD_CODE_M = new ColumnDesc("模治具型号编码", ColumnDescDef.CODE);

    public static final ColumnDesc MMD_NAME = new ColumnDesc("工装型号名称", ColumnDescDef.NAME);

    public static final ColumnDesc MMD_NAME_M = new ColumnDesc("模治具型号名称", ColumnDescDef.NAME);

    /**
     * Tooling classes 0 to 9. EAM_MD_TYPE_TWO numbers the first five of these as 20 to 24, so the
     * stencil class is 2 here and 22 there.
     */
    public static final ColumnDesc MMD_TYPE = new ColumnDesc("特殊分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "普通分类");
        column.addMapValue(1, "模治具");
        column.addMapValue(2, "钢网");
        column.addMapValue(3, "刮刀");
        column.addMapValue(4, "刀具");
        column.addMapValue(5, "钻针");
        column.addMapValue(6, "锣刀");
        column.addMapValue(7, "陪镀板");
        column.addMapValue(8, "活化板");
        column.addMapValue(9, "注塑模具");
    });

    //仓库
    public static final ColumnDesc DEF_STORE_CODE = new ColumnDesc("默认仓库编码", ColumnDescDef.CODE);

    public static final ColumnDesc DEF_STORELOC_CODE = new ColumnDesc("默认储位编码", ColumnDescDef.CODE);

    //保养
    public static final ColumnDesc UK_WARN_TIMES = new ColumnDesc("保养预警使用次数", ColumnDescDef.INT);

    /**
     * The early-warning counterpart of UK_WARN_TIMES. The day-based pair and the scrap pair below
     * follow the same pattern of a threshold plus an early warning.
     */
    public static final ColumnDesc FW_UK_WARN_TIMES = new ColumnDesc("提前保养预警使用次数", ColumnDescDef.INT);

    public static final ColumnDesc UK_WARN_DAYS = new ColumnDesc("保养预警使用天数", ColumnDescDef.INT);

    public static final ColumnDesc FW_UK_WARN_DAYS = new ColumnDesc("提前保养预警使用天数", ColumnDescDef.INT);

    public static final ColumnDesc FW_SCRAP_WARN_TIMES = new ColumnDesc("提前报废预警次数", ColumnDescDef.INT);

    public static final ColumnDesc FW_SCRAP_WARN_DAYS = new ColumnDesc("提前报废预警天数", ColumnDescDef.INT);

    /**
     * 报废次数
     */
    public static final ColumnDesc SCRAP_WARN_TIMES = new ColumnDesc("报废次数", ColumnDescDef.INT);

    /**
     * 报废天数
     */
    public static final ColumnDesc SCRAP_WARN_DAYS = new ColumnDesc("报废天数", ColumnDescDef.INT);

    /**
     * 工装启用领用归还
     */
    public static final ColumnDesc IS_MTOOL_RCVTN = new ColumnDesc("工装启用领用与归还", ColumnDescDef.BOOL);

    /**
     * 工装启用日点检
     */
    public static final ColumnDesc IS_MTOOL_CHK = new ColumnDesc("工装启用日点检", ColumnDescDef.BOOL);

    /**
     * 工装特殊分类
     */
    public static final ColumnDesc EAM_MD_TYPE = new ColumnDesc("工装特殊分类", ColumnDescDef.STAT, column -> {
        // Combined EAM classes in three bands: 1 to 4 for devices, 20 to 24 for tooling and 41 to
        // 42 for spare parts. Key 20 is added between 3 and 4, so insertion order is not numeric
        // order.
        column.addMapValue(1, "设备普通分类");
        column.addMapValue(2, "贴片设备");
        column.addMapValue(3, "印刷机");
        column.addMapValue(20, "工装普通分类");
        column.addMapValue(4, "插件设备");
        column.addMapValue(21, "模治具");
        column.addMapValue(22, "钢网");
        column.addMapValue(23, "刮刀");
        column.addMapValue(24, "刀具");
        column.addMapValue(41, "备件普通分类");
        column.addMapValue(42, "供料器");
    });

    /**
     * 工装特殊分类
     */
    public static final ColumnDesc EAM_MD_TYPE_TWO = new ColumnDesc("工装特殊分类", ColumnDescDef.STAT, column -> {
        // A tooling-only copy of EAM_MD_TYPE's 20 to 24 band, with key 20 labelled 普通分类 instead of
        // 工装普通分类.
        column.addMapValue(20, "普通分类");
        column.addMapValue(21, "模治具");
        column.addMapValue(22, "钢网");
        column.addMapValue(23, "刮刀");
        column.addMapValue(24, "刀具");
    });

    /**
     * 默认数量
     */
    public static final ColumnDesc DEFAULT_QTY = new ColumnDesc("默认数量", ColumnDescDef.INT);

    /**
     * 直径
     */
    public static final ColumnDesc DIAMETER = new ColumnDesc("直径(mm)", ColumnDescDef.QTY);

    /**
     * 陪镀板编码
     */
    public static final ColumnDesc DUMMY_PLATE_CODE = new ColumnDesc("陪镀板编码", ColumnDescDef.CODE);

    /**
     * 陪镀板名称
     */
    public static final ColumnDesc DUMMY_PLATE_NAME = new ColumnDesc("陪镀板名称", ColumnDescDef.NAME);

    /**
     * 活化板编码
     */
    public static final ColumnDesc ACTIVATION_PLATE_CODE = new ColumnDesc("活化板编码", ColumnDescDef.CODE);

    /**
     * 活化板名称
     */
    public static final ColumnDesc ACTIVATION_PLATE_NAME = new ColumnDesc("活化板名称", ColumnDescDef.NAME);

    /**
     * Tool code and name in three label variants: general tooling, _M for moulds and fixtures, and
     * _D for cutting tools.
     */
    public static final ColumnDesc MTOOL_CODE = new ColumnDesc("工装编码", ColumnDescDef.CODE);

    public static final ColumnDesc MTOOL_CODE_M = new ColumnDesc("模治具编码", ColumnDescDef.CODE);

    public static final ColumnDesc MTOOL_NAME = new ColumnDesc("工装名称", ColumnDescDef.NAME);

    public static final ColumnDesc MTOOL_NAME_M = new ColumnDesc("模治具名称", ColumnDescDef.NAME);

    public static final ColumnDesc MTOOL_CODE_D = new ColumnDesc("刀具编码", ColumnDescDef.CODE);

    public static final ColumnDesc MTOOL_NAME_D = new ColumnDesc("刀具名称", ColumnDescDef.NAME);

    /**
     * Key 1 is in stock and 2 out of stock. LPN_LOC_STAT uses the same two keys, while
     * SWHDEV_LOC_STAT uses 0 for in stock.
     */
    public static final ColumnDesc LOC_STAT = new ColumnDesc("位置状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "在库");
        column.addMapValue(2, "出库");
    });

    /**
     * Keys 0 (normal) to 8 (lost). SPARE_STAT shares this numbering but leaves out 5 (待校准), and
     * SPARE_TYPE stops at 6.
     */
    public static final ColumnDesc MTOOL_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "正常");
        column.addMapValue(1, "保养");
        column.addMapValue(2, "维修");
        column.addMapValue(3, "报废");
        column.addMapValue(4, "待检验");
        column.addMapValue(5, "待校准");
        column.addMapValue(6, "不良");
        column.addMapValue(7, "退货");
        column.addMapValue(8, "丢失");
    });

    public static final ColumnDesc IN_DATE = new ColumnDesc("入库日期", ColumnDescDef.DATE);

    /**
     * The same keys as DEV_SRC_TYPE and SPARE_SRC_TYPE, so a source value means the same thing for
     * devices, tooling and spares.
     */
    public static final ColumnDesc MTOOL_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "手动创建");
        column.addMapValue(1, "来料入库");
        column.addMapValue(2, "第三方系统");
    });

    /**
     * Which check passed last: 1 after maintenance, 2 before issue, 3 after return, 4 on incoming
     * receipt; key 0 is unknown.
     */
    public static final ColumnDesc MDT_PAS_STAT = new ColumnDesc("最近已检类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "保养后已检");
        column.addMapValue(2, "领用前已检");
        column.addMapValue(3, "归还后已检");
        column.addMapValue(4, "来料入库已检");
    });

    /**
     * 装载产品数量
     */
    public static final ColumnDesc LOAD_PROD_QTY = new ColumnDesc("装载产品数量", ColumnDescDef.QTY);

    /**
     * 测试点数
     */
    public static final ColumnDesc STD_TENSION_POINT = new ColumnDesc("测试点数", ColumnDescDef.INT);

    /**
     * 标准张力差
     */
    public static final ColumnDesc STD_TENSION_DVALUE = new ColumnDesc("标准张力差", ColumnDescDef.QTY);

    /**
     * 最小张力值
     */
    public static final ColumnDesc STD_MIN_TENSION = new ColumnDesc("测试点最小张力值", ColumnDescDef.QTY);

    /**
     * 最大张力值
     */
    public static final ColumnDesc STD_MAX_TENSION = new ColumnDesc("测试点最大张力值", ColumnDescDef.QTY);

    /**
     * A STAT column built without a value map, so no value labels are registered for it here.
     * COMPRS_FLG and SCRAP_TYPE are built the same way.
     */
    public static final ColumnDesc STORAGE_TYPE = new ColumnDesc("存储类型", ColumnDescDef.STAT);

    //附件
    public static final ColumnDesc ATT_CODE = new ColumnDesc("附件编码", ColumnDescDef.CODE);

    public static final ColumnDesc RC_LPN_ID = new ColumnDesc("红牌锁定代码", ColumnDescDef.CODE);

    public static final ColumnDesc ATT_NAME = new ColumnDesc("附件名称", ColumnDescDef.NAME);

    public static final ColumnDesc ATT_SIZE = new ColumnDesc("附件大小", ColumnDescDef.QTY);

    /**
     * Like STORAGE_TYPE, a STAT base with no value map.
     */
    public static final ColumnDesc COMPRS_FLG = new ColumnDesc("压缩标识", ColumnDescDef.STAT);

    //车间定义
    public static final ColumnDesc PT_CODE = new ColumnDesc("车间编码", ColumnDescDef.CODE);

    public static final ColumnDesc PT_NAME = new ColumnDesc("车间名称", ColumnDescDef.NAME);

    //备件分类
    public static final ColumnDesc SMTYPE_CODE = new ColumnDesc("备件分类编码", ColumnDescDef.CODE);

    public static final ColumnDesc SMTYPE_NAME = new ColumnDesc("备件分类名称", ColumnDescDef.NAME);

    //备件型号
    public static final ColumnDesc SMD_NAME = new ColumnDesc("备件型号名称", ColumnDescDef.NAME);

    /**
     * Spare model classes 1, 2 and 5 only; keys 3 and 4 are not registered. Key 2 (供料器) matches
     * key 42 in EAM_MD_TYPE's spare band.
     */
    public static final ColumnDesc SMD_TYPE = new ColumnDesc("特殊分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "普通分类");
        column.addMapValue(2, "供料器");
        column.addMapValue(5, "TRAY盘");
    });

    /**
     * Spare parts are managed either by quantity (1) or individually by ID (2).
     */
    public static final ColumnDesc SMD_MG_TYPE = new ColumnDesc("管理方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "数量管理");
        column.addMapValue(2, "ID管理");
    });

    public static final ColumnDesc SMD_RP_TYPE = new ColumnDesc("维修方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "可维修");
        column.addMapValue(2, "不可维修");
    });

    /**
     * The spare-part counterpart of IS_MTOOL_RCVTN, which switches on issue and return for
     * tooling.
     */
    public static final ColumnDesc IS_SPARE_RCVTN = new ColumnDesc("备件启用领用与归还", ColumnDescDef.BOOL);

    //备件类型
    public static final ColumnDesc ALLOW_BIND_MO_QTY = new ColumnDesc("允许绑定工单数量", ColumnDescDef.INT);

    /**
     * Key 1 is a single feeder, 2 two-in-one and 3 three-in-one. FEED_SFX_0 is the suffix for the
     * single case, and FEED_SFX_1 to FEED_SFX_3 are the suffixes for the left, middle and right
     * lanes of a multi feeder.
     */
    public static final ColumnDesc FEED_TYPE = new ColumnDesc("供料器类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "单供料器");
        column.addMapValue(2, "二合一");
        column.addMapValue(3, "三合一");
    });

    public static final ColumnDesc FEED_SFX_0 = new ColumnDesc("单供料器后缀", ColumnDescDef.CODE);

    public static final ColumnDesc FEED_SFX_1 = new ColumnDesc("多供料器后缀（左）", ColumnDescDef.CODE);

    public static final ColumnDesc FEED_SFX_2 = new ColumnDesc("多供料器后缀（中）", ColumnDescDef.CODE);

    public static final ColumnDesc FEED_SFX_3 = new ColumnDesc("多供料器后缀（右）", ColumnDescDef.CODE);

    public static final ColumnDesc FED_DESC = new ColumnDesc("供料器规格", ColumnDescDef.NAME);

    //备件库存
    public static final ColumnDesc SPARE_TYPE = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
        // Spare status 0 to 6, a shorter list than SPARE_STAT further down, although both columns
        // carry the label 状态.
        column.addMapValue(0, "正常");
        column.addMapValue(1, "保养");
        column.addMapValue(2, "维修");
        column.addMapValue(3, "报废");
        column.addMapValue(4, "待检验");
        column.addMapValue(5, "待校准");
        column.addMapValue(6, "不良");
    });

    /**
     * Another column labelled 数量, alongside QTY, TRX_QTY, QUANTITY and SKU_MN_QTY; only the field
     * name tells them apart.
     */
    public static final ColumnDesc SPARE_QTY = new ColumnDesc("数量", ColumnDescDef.QTY);

    public static final ColumnDesc NID_STOCK_ID = new ColumnDesc("备件库存代码", ColumnDescDef.CODE);

    //虚拟库存定义
    public static final ColumnDesc VM_STOCK_ID = new ColumnDesc("虚拟库代码", ColumnDescDef.CODE);

    //产线定义
    public static final ColumnDesc PL_CODE = new ColumnDesc("产线编码", ColumnDescDef.CODE);

    public static final ColumnDesc PL_NAME = new ColumnDesc("产线名称", ColumnDescDef.NAME);

    /**
     * Key 0 is equipment-intensive and 1 labour-intensive. WU_TYPE further down repeats these keys
     * for workstations.
     */
    public static final ColumnDesc PL_TYPE = new ColumnDesc("产线类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "设备密集型");
        column.addMapValue(1, "人力密集型");
    });

    // 过程控制
    public static final ColumnDesc IS_PSCHK = new ColumnDesc("强制配送核对（无转产料）", ColumnDescDef.BOOL);

    public static final ColumnDesc MAX_PUT_COUNT = new ColumnDesc("同时最大在产工单数", ColumnDescDef.INT);

    //虚拟库存
    public static final ColumnDesc VM_STORE_CODE = new ColumnDesc("虚拟库编码", ColumnDescDef.CODE);

    /**
     * The virtual warehouse name is built on the CODE base, as several other name columns in this
     * interface are.
     */
    public static final ColumnDesc VM_STORE_NAME = new ColumnDesc("虚拟库名称", ColumnDescDef.CODE);

    public static final ColumnDesc FIX_SHIFT_CODE = new ColumnDesc("指定班次编码", ColumnDescDef.CODE);

    //工艺段基本信息
    public static final ColumnDesc PHASE_CODE = new ColumnDesc("工艺段编码", ColumnDescDef.CODE);

    public static final ColumnDesc PHASE_NAME = new ColumnDesc("工艺段名称", ColumnDescDef.NAME);

    /**
     * Phase kinds 1 to 5: general, SMT, non-IMS, PCB and machining. PRODUCT_CLASS further down
     * encodes the same five as the strings "1" to "5".
     */
    public static final ColumnDesc PHASE_TYPE = new ColumnDesc("工艺段类别", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "通用类");
        column.addMapValue(2, "SMT类");
        column.addMapValue(3, "非IMS类");
        column.addMapValue(4, "PCB类");
        column.addMapValue(5, "机加装备类");
    });

    /**
     * Key 1 is a flow line and 2 a discrete workstation. Keys 2 and 5 of ANAY_INFO_TYPE refresh
     * schedule times for these two kinds.
     */
    public static final ColumnDesc CAL_RES_TYPE = new ColumnDesc("排产资源类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "流水线");
        column.addMapValue(2, "离散工位");
    });

    //生产标签类型定义
    public static final ColumnDesc LBTYPE_CODE = new ColumnDesc("生产标签类型编码", ColumnDescDef.CODE);

    public static final ColumnDesc DEFAULT_LBTYPE_CODE = new ColumnDesc("默认的生产标签类型编码", ColumnDescDef.CODE);

    //其他信息定义
    public static final ColumnDesc PHASE_RESOURCE = new ColumnDesc("资源类型", ColumnDescDef.STAT, column -> {
        // The resource that a phase is planned on: 1 production line, 2 work centre, 3 team.
        column.addMapValue(1, "产线");
        column.addMapValue(2, "工作中心");
        column.addMapValue(3, "班组");
    });

    // SMT基本信息
    public static final ColumnDesc IS_TWOWAY = new ColumnDesc("双轨", ColumnDescDef.BOOL);

    /**
     * Key 0 is none, 1 dual-track mode, and 2 and 3 single-track mode on track one or track two,
     * following TRACK_NUM's numbering.
     */
    public static final ColumnDesc DEV_MODEL = new ColumnDesc("双轨设备模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "无");
        column.addMapValue(1, "双轨模式");
        column.addMapValue(2, "单轨模式（一轨）");
        column.addMapValue(3, "单轨模式（二轨）");
    });

    /**
     * Key 0 takes the slot table from the device program and 1 from a virtual slot table.
     */
    public static final ColumnDesc SMT_MTRLLOC_SRC = new ColumnDesc("排位表来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "设备程序");
        column.addMapValue(1, "虚拟排位表");
    });

    public static final ColumnDesc IS_DEV_TF = new ColumnDesc("设备转产", ColumnDescDef.BOOL);

    public static final ColumnDesc DEV_SEQ = new ColumnDesc("设备序号", ColumnDescDef.INT);

    /**
     * String keys PRO0001 to PRO0008 and PRO0102 to PRO0106 select a program import scheme;
     * nothing is registered between PRO0008 and PRO0102.
     */
    public static final ColumnDesc PRO_SCH_CODE = new ColumnDesc("程序方案", ColumnDescDef.CODE, column -> {
        column.addMapValue("PRO0001", "松下系列程序导入方案");
        column.addMapValue("PRO0002", "三星sm系列程序导入方案");
        column.addMapValue("PRO0003", "富士xpf/nxt系列程序导入方案");
        column.addMapValue("PRO0004", "西门子系列程序导入方案");
        column.addMapValue("PRO0005", "雅马哈系列程序导入方案");
        column.addMapValue("PRO0006", "飞利浦系列程序导入方案");
        column.addMapValue("PRO0007", "JUKI系列程序导入方案");
        column.addMapValue("PRO0008", "环球系列程序导入方案");
        column.addMapValue("PRO0102", "中禾旭程序导入方案");
        column.addMapValue("PRO0103", "易通程序导入方案");
        column.addMapValue("PRO0104", "韩华程序导入方案");
        column.addMapValue("PRO0105", "韩国未来程序导入方案");
        column.addMapValue("PRO0106", "路远程序导入方案");
    });

    public static final ColumnDesc PRO_PRM = new ColumnDesc("程序参数", ColumnDescDef.STR_MAX);

    public static final ColumnDesc FP_PL_CODE = new ColumnDesc("已分配产线编码", ColumnDescDef.CODE);

    //供应商定义
    public static final ColumnDesc SUP_CODE = new ColumnDesc("供应商编码", ColumnDescDef.CODE);

    public static final ColumnDesc SUP_NAME = new ColumnDesc("供应商名称", ColumnDescDef.NAME);

    public static final ColumnDesc ERP_SUP_CODE = new ColumnDesc("ERP供应商编码", ColumnDescDef.CODE);

    //来料条码解析方案编码
    public static final ColumnDesc LPN_BARCODE_ANA_CODE = new ColumnDesc("来料LPN标签解析方案编码", ColumnDescDef.CODE);

    /**
     * Keys 1 to 4 list which documents a supplier works with, from purchase order plus LPN, box
     * and delivery note (1) down to purchase order only (3). SUPMTRL_MANAGE repeats 1 to 4 and
     * adds 0 to follow this supplier-level setting.
     */
    public static final ColumnDesc SUP_MANAGE = new ColumnDesc("供应商管理模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "采购单+LPN+箱号+送货单");
        column.addMapValue(2, "采购单+送货单");
        column.addMapValue(3, "采购单");
        column.addMapValue(4, "采购单+LPN+送货单");
    });

    /**
     * Here 0 means certified, unlike most lists in this interface where 0 means unknown or none; 1
     * is waiting for review and 2 not certified.
     */
    public static final ColumnDesc AUTHE_STATE = new ColumnDesc("认证状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "已认证");
        column.addMapValue(1, "待审核");
        column.addMapValue(2, "未认证");
    });

    public static final ColumnDesc AUTHE_MAN = new ColumnDesc("认证人", ColumnDescDef.CODE);

    public static final ColumnDesc AUTHE_DATE = new ColumnDesc("认证时间", ColumnDescDef.DATE);

    /**
     * Supplier profile text. Phone and web address also use the NAME base rather than a dedicated
     * type.
     */
    public static final ColumnDesc LEGAL_PERSON = new ColumnDesc("法人", ColumnDescDef.NAME);

    public static final ColumnDesc TEL_NO = new ColumnDesc("电话", ColumnDescDef.NAME);

    public static final ColumnDesc WEB_ADDR = new ColumnDesc("网址", ColumnDescDef.NAME);

    public static final ColumnDesc ENT_NATURE = new ColumnDesc("企业性质", ColumnDescDef.NAME);

    public static final ColumnDesc BUS_SCOPE = new ColumnDesc("经营范围", ColumnDescDef.NAME);

    public static final ColumnDesc EST_DATE = new ColumnDesc("成立时间", ColumnDescDef.DATE);

    /**
     * Registered capital is a QTY column, not the AMOUNT base used by PRICE.
     */
    public static final ColumnDesc REG_CAPITAL = new ColumnDesc("注册资金", ColumnDescDef.QTY);

    public static final ColumnDesc EMP_NUMS = new ColumnDesc("员工人数", ColumnDescDef.INT);

    public static final ColumnDesc SUP_ADDR = new ColumnDesc("地址", ColumnDescDef.NAME);

    public static final ColumnDesc SUP_NAME_ALIAS = new ColumnDesc("供应商简称", ColumnDescDef.NAME);

    public static final ColumnDesc CAN_OUTSOURCE = new ColumnDesc("可委外", ColumnDescDef.BOOL);

    /**
     * Grade code, name and INT level. The LOW_GOP_* and UP_GOP_* columns below repeat the trio for
     * the minimum grade of a post and the grade to be promoted to.
     */
    public static final ColumnDesc GOP_CODE = new ColumnDesc("职等编码", ColumnDescDef.CODE);

    public static final ColumnDesc GOP_NAME = new ColumnDesc("职等名称", ColumnDescDef.NAME);

    public static final ColumnDesc GOP_LEVEL = new ColumnDesc("职等等级", ColumnDescDef.INT);

    public static final ColumnDesc PS_CODE = new ColumnDesc("岗位编码", ColumnDescDef.CODE);

    public static final ColumnDesc PS_NAME = new ColumnDesc("岗位名称", ColumnDescDef.NAME);

    public static final ColumnDesc IS_PLI = new ColumnDesc("责任人岗位", ColumnDescDef.BOOL);

    public static final ColumnDesc IS_SPE = new ColumnDesc("特殊岗位", ColumnDescDef.BOOL);

    public static final ColumnDesc DEPT_CODE = new ColumnDesc("部门编码", ColumnDescDef.CODE);

    /**
     * Points a post to its parent post, so posts can form a hierarchy through this code.
     */
    public static final ColumnDesc PARENT_PS_CODE = new ColumnDesc("上级岗位编码", ColumnDescDef.CODE);

    public static final ColumnDesc VB_TIME = new ColumnDesc("有效开始时间", ColumnDescDef.DATE);

    public static final ColumnDesc VE_TIME = new ColumnDesc("有效结束时间", ColumnDescDef.DATE);

    /**
     * Planned headcount. CUR_PNUM further down is the current headcount and IS_PSOVER the
     * over-staffed flag.
     */
    public static final ColumnDesc STD_PNUM = new ColumnDesc("人数", ColumnDescDef.INT);

    public static final ColumnDesc IS_PSOVER = new ColumnDesc("超编", ColumnDescDef.BOOL);

    public static final ColumnDesc CUR_PNUM = new ColumnDesc("目前在编人数", ColumnDescDef.INT);

    public static final ColumnDesc LOW_GOP_CODE = new ColumnDesc("最低上岗职等编码", ColumnDescDef.CODE);

    public static final ColumnDesc LOW_GOP_NAME = new ColumnDesc("最低上岗职等名称", ColumnDescDef.CODE);

    public static final ColumnDesc LOW_GOP_LEVEL = new ColumnDesc("最低上岗职等等级", ColumnDescDef.CODE);

    /**
     * Upper limits in hours for one stretch on a post and for total time on a post. ALL_WORK_TIMES
     * further down holds the accumulated total.
     */
    public static final ColumnDesc ONE_WORK_UPTIMES = new ColumnDesc("单次在岗时长上限（小时）", ColumnDescDef.QTY);

    public static final ColumnDesc ALL_WORK_UPTIMES = new ColumnDesc("总在岗时长上限（小时）", ColumnDescDef.QTY);

    /**
     * Performance count toward promotion, with LOW_UP_QTY and HIGH_UP_QTY as its lower and upper
     * bounds.
     */
    public static final ColumnDesc UP_QTY = new ColumnDesc("升级实绩数量", ColumnDescDef.QTY);

    public static final ColumnDesc LOW_UP_QTY = new ColumnDesc("升级实绩数下限", ColumnDescDef.QTY);

    public static final ColumnDesc HIGH_UP_QTY = new ColumnDesc("升级实绩数上限", ColumnDescDef.QTY);

    public static final ColumnDesc UP_GOP_LEVEL = new ColumnDesc("待升级职等等级", ColumnDescDef.INT);

    public static final ColumnDesc UP_GOP_CODE = new ColumnDesc("待升级职等编码", ColumnDescDef.CODE);

    public static final ColumnDesc UP_GOP_NAME = new ColumnDesc("待升级职等名称", ColumnDescDef.CODE);

    public static final ColumnDesc EM_CODE = new ColumnDesc("员工编码", ColumnDescDef.CODE);

    public static final ColumnDesc EM_NAME = new ColumnDesc("中文名称", ColumnDescDef.NAME);

    public static final ColumnDesc EM_ENAME = new ColumnDesc("英文名称", ColumnDescDef.NAME);

    public static final ColumnDesc BIRTHDAY = new ColumnDesc("出生日期", ColumnDescDef.DATE);

    public static final ColumnDesc AGE = new ColumnDesc("年龄", ColumnDescDef.INT);

    /**
     * Key 1 is male and 2 female. No 0 or unknown key is registered, unlike MAR next, which starts
     * at 0.
     */
    public static final ColumnDesc XB = new ColumnDesc("性别", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "男");
        column.addMapValue(2, "女");
    });

    public static final ColumnDesc MAR = new ColumnDesc("婚姻状况", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "未婚");
        column.addMapValue(2, "已婚");
    });

    /**
     * Employee status: 1 on the job, 2 resigned. Because this field is named STAT, every later use
     * of STAT by simple name, as in VM_TYPE, OUT_QC_STAT and TF_STAT, passes this descriptor as
     * the base rather than ColumnDescDef.STAT. A field above this line that wrote STAT unqualified
     * would be a compile-time forward-reference error.
     */
    public static final ColumnDesc STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "在职");
        column.addMapValue(2, "离职");
    });

    public static final ColumnDesc INDATE = new ColumnDesc("入职日期", ColumnDescDef.DATE);

    /**
     * Probation length in days. CFDATE next is the date of confirmation.
     */
    public static final ColumnDesc TRDAYS = new ColumnDesc("试用期天数", ColumnDescDef.INT);

    public static final ColumnDesc CFDATE = new ColumnDesc("转正日期", ColumnDescDef.DATE);

    public static final ColumnDesc ISNEW = new ColumnDesc("新人", ColumnDescDef.BOOL);

    /**
     * Education from 1 (primary) to 7 (doctorate) in ascending order, so a higher key means a
     * higher level; 0 is unknown.
     */
    public static final ColumnDesc XL = new ColumnDesc("学历", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "小学");
        column.addMapValue(2, "初中");
        column.addMapValue(3, "中专/高中");
        column.addMapValue(4, "专科");
        column.addMapValue(5, "本科");
        column.addMapValue(6, "硕士");
        column.addMapValue(7, "博士");
    });

    public static final ColumnDesc HADDRESS = new ColumnDesc("家庭地址", ColumnDescDef.NAME);

    public static final ColumnDesc HTEL_NO = new ColumnDesc("家庭电话", ColumnDescDef.REMARK);

    public static final ColumnDesc XADDRESS = new ColumnDesc("现住地址", ColumnDescDef.REMARK);

    public static final ColumnDesc MOBILE = new ColumnDesc("手机", ColumnDescDef.CODE);

    public static final ColumnDesc EMAIL = new ColumnDesc("邮件", ColumnDescDef.REMARK);

    public static final ColumnDesc WECHAT = new ColumnDesc("微信", ColumnDescDef.CODE);

    public static final ColumnDesc NATION = new ColumnDesc("民族", ColumnDescDef.CODE);

    public static final ColumnDesc CARID = new ColumnDesc("身份证", ColumnDescDef.CODE);

    public static final ColumnDesc JG = new ColumnDesc("籍贯", ColumnDescDef.CODE);

    /**
     * Links an employee record to a login user.
     */
    public static final ColumnDesc LOGIN_USER_CODE = new ColumnDesc("登录用户编码", ColumnDescDef.CODE);

    /**
     * Interviewer, interview time and interview comments, the last as STR_MAX text.
     */
    public static final ColumnDesc INTER_ID = new ColumnDesc("面试人", ColumnDescDef.CODE);

    public static final ColumnDesc INTER_TIME = new ColumnDesc("面试时间", ColumnDescDef.DATE);

    public static final ColumnDesc INTER_DESC = new ColumnDesc("面试评语", ColumnDescDef.STR_MAX);

    public static final ColumnDesc JK = new ColumnDesc("健康状况", ColumnDescDef.REMARK);

    /**
     * Resignation request date, leaving date and reason.
     */
    public static final ColumnDesc OUT_RQDATE = new ColumnDesc("离职申请日期", ColumnDescDef.DATE);

    public static final ColumnDesc OUT_DATE = new ColumnDesc("离职日期", ColumnDescDef.DATE);

    public static final ColumnDesc OUT_DESC = new ColumnDesc("离职原因", ColumnDescDef.STR_MAX);

    public static final ColumnDesc EM_NAME_MES = new ColumnDesc("员工名称", ColumnDescDef.CODE);

    public static final ColumnDesc OLD_EMP_CODE = new ColumnDesc("老员工编码", ColumnDescDef.CODE);

    public static final ColumnDesc OLD_EMP_NAME = new ColumnDesc("老员工名称", ColumnDescDef.NAME);

    public static final ColumnDesc RM_BDATE = new ColumnDesc("任命开始时间", ColumnDescDef.DATE);

    public static final ColumnDesc RM_EDATE = new ColumnDesc("任命结束时间", ColumnDescDef.DATE);

    public static final ColumnDesc AUP_QTY = new ColumnDesc("升级后数量", ColumnDescDef.QTY);

    public static final ColumnDesc TOTAL_QTY = new ColumnDesc("总数量", ColumnDescDef.QTY);

    public static final ColumnDesc ALL_WORK_TIMES = new ColumnDesc("总在岗时长（小时）", ColumnDescDef.QTY);

    public static final ColumnDesc LAST_PSTLD_DATE = new ColumnDesc("最近上岗时间", ColumnDescDef.DATE);

    /**
     * 班次
     */
    public static final ColumnDesc SHIFT_CODE = new ColumnDesc("班次编码", ColumnDescDef.CODE);

    public static final ColumnDesc SHIFT_NAME = new ColumnDesc("班次名称", ColumnDescDef.NAME);

    /**
     * Key 1 is a daily pattern and 2 a weekly pattern; for the weekly pattern WDAY next gives the
     * day.
     */
    public static final ColumnDesc SHIFT_TYPE = new ColumnDesc("模式类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "日模式");
        column.addMapValue(2, "周模式");
    });

    /**
     * Monday is 1 and Sunday 7, the same numbering as java.time.DayOfWeek.getValue(). WEEK_DAY
     * further down has the same keys plus 0 for undefined.
     */
    public static final ColumnDesc WDAY = new ColumnDesc("周", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "周一");
        column.addMapValue(2, "周二");
        column.addMapValue(3, "周三");
        column.addMapValue(4, "周四");
        column.addMapValue(5, "周五");
        column.addMapValue(6, "周六");
        column.addMapValue(7, "周日");
    });

    public static final ColumnDesc SHIFT_B = new ColumnDesc("开始时间", ColumnDescDef.CODE);

    public static final ColumnDesc SHIFT_E = new ColumnDesc("结束时间", ColumnDescDef.CODE);

    /**
     * 供应商物料
     */
    public static final ColumnDesc SUP_MTRL_CODE = new ColumnDesc("供应商物料编码", ColumnDescDef.CODE);

    public static final ColumnDesc SUP_MTRLVER = new ColumnDesc("供应商物料版本号", ColumnDescDef.NAME);

    public static final ColumnDesc SUPMTRL_MANAGE = new ColumnDesc("供应商物料管理模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "同供应商管理模式");
        column.addMapValue(1, "采购单+LPN+箱号+送货单");
        column.addMapValue(2, "采购单+送货单");
        column.addMapValue(3, "采购单");
        column.addMapValue(4, "采购单+LPN+送货单");
    });

    /**
     * 仓储设备型号
     */
    public static final ColumnDesc SWH_DMD_CODE = new ColumnDesc("仓储设备型号编码", ColumnDescDef.CODE);

    public static final ColumnDesc SWH_DMD_NAME = new ColumnDesc("仓储设备型号名称", ColumnDescDef.NAME);

    public static final ColumnDesc SWH_DMD_TYPE = new ColumnDesc("类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "智能料塔");
        column.addMapValue(1, "亮灯货架");
        column.addMapValue(2, "CTU货架");
        column.addMapValue(3, "立库货架");
        column.addMapValue(4, "感应货架");
        column.addMapValue(5, "智慧中央仓");
    });

    public static final ColumnDesc SWH_DMD_BRAND = new ColumnDesc("仓储设备品牌", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "其它");
        column.addMapValue(1, "智库");
        column.addMapValue(2, "昊方");
        column.addMapValue(3, "高德福盛");
        column.addMapValue(4, "恩欧西");
        column.addMapValue(5, "瑞微");
    });

    public static final ColumnDesc AUTO_OFF_TIME = new ColumnDesc("自动灭灯时间（秒）", ColumnDescDef.QTY);

    public static final ColumnDesc IS_VOICE = new ColumnDesc("启用语音播报", ColumnDescDef.BOOL);

    /**
     * SKU类型
     */
    public static final ColumnDesc SKU_TYPE_CODE = new ColumnDesc("SKU类型编码", ColumnDescDef.CODE);

    public static final ColumnDesc SKU_TYPE_NAME = new ColumnDesc("SKU类型名称", ColumnDescDef.NAME);

    public static final ColumnDesc SKU_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "自动创建");
        column.addMapValue(2, "手动创建");
    });

    public static final ColumnDesc SKU_TYPE_SPCL = new ColumnDesc("SKU特殊分类", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "普通类");
        column.addMapValue(1, "LED BIN类");
        column.addMapValue(2, "前加工类");
        column.addMapValue(3, "BOM版本类");
    });

    public static final ColumnDesc SKU_TYPE_VALUE = new ColumnDesc("类型值", ColumnDescDef.NAME);

    /**
     * 点位
     */
    public static final ColumnDesc PROD_CODE = new ColumnDesc("产品编码", ColumnDescDef.CODE);

    public static final ColumnDesc TOP_PCNT = new ColumnDesc("正面点位数量", ColumnDescDef.INT);

    public static final ColumnDesc BOT_PCNT = new ColumnDesc("反面点位数量", ColumnDescDef.INT);

    public static final ColumnDesc ALL_PCNT = new ColumnDesc("整体点位数量", ColumnDescDef.INT);

    public static final ColumnDesc POINT_LOC = new ColumnDesc("点位", ColumnDescDef.CODE);

    public static final ColumnDesc SIDE_FLAG = new ColumnDesc("板面标识", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "正面");
        column.addMapValue(2, "反面");
    });

    public static final ColumnDesc X_POINT = new ColumnDesc("X坐标", ColumnDescDef.QTY);

    public static final ColumnDesc Y_POINT = new ColumnDesc("Y坐标", ColumnDescDef.QTY);

    public static final ColumnDesc R_POINT = new ColumnDesc("角度", ColumnDescDef.QTY);

    /**
     * bom导入方案、点位导入方案
     */
    public static final ColumnDesc IMP_CODE = new ColumnDesc("导入方案编码", ColumnDescDef.CODE);

    public static final ColumnDesc IMP_NAME = new ColumnDesc("导入方案名称", ColumnDescDef.NAME);

    public static final ColumnDesc IMP_TYPE = new ColumnDesc("导入类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "BOM");
        column.addMapValue(2, "点位解析");
    });

    /** 是否默认 */
    ColumnDesc IS_DEF = new ColumnDesc("默认", ColumnDescDef.BOOL);

    /** 导入控制项 */
    ColumnDesc IMP_DT_ITEM = new ColumnDesc("导入控制项", ColumnDescDef.CODE, column -> {
        column.addMapValue("bom_1", "开始行");
        column.addMapValue("bom_2", "替代料标识符");
        column.addMapValue("bom_3", "点位分隔符");
        column.addMapValue("bom_4", "点位范围符");
        column.addMapValue("bom_5", "阶层标识符");
        column.addMapValue("point_1", "点位分隔符");
        column.addMapValue("point_2", "点位范围符");
    });

    /** 配置值 */
    ColumnDesc IMP_DT_VALUE = new ColumnDesc("配置值", ColumnDescDef.CODE);

    /** 灯色编码 */
    ColumnDesc SWH_COLOUR_CODE = new ColumnDesc("灯色编码", ColumnDescDef.CODE);

    /** 灯色名称 */
    ColumnDesc SWH_COLOUR_NAME = new ColumnDesc("灯色名称", ColumnDescDef.NAME);

    /** 灯色用途 */
    ColumnDesc SWH_COLOUR_CLS = new ColumnDesc("灯色用途", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "通用");
        column.addMapValue(1, "灭灯");
        column.addMapValue(2, "上架");
    });

    /** 仓储设备灯色使用代码 */
    ColumnDesc SWH_COLOUR_USE_ID = new ColumnDesc("仓储设备灯色使用代码", ColumnDescDef.CODE);

    /** 闪烁 */
    ColumnDesc IS_FLASH = new ColumnDesc("闪烁", ColumnDescDef.BOOL);

    /** 工位名称 */
    ColumnDesc WU_NAME = new ColumnDesc("工位名称", ColumnDescDef.NAME);

    /** 工位类型 */
    ColumnDesc WU_TYPE = new ColumnDesc("工位类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "设备密集型");
        column.addMapValue(1, "人力密集型");
    });

    /** EAM编码 */
    ColumnDesc EAM_CODE = new ColumnDesc("EAM编码", ColumnDescDef.CODE);

    /** 关联编码 */
    ColumnDesc REF_CODE = new ColumnDesc("关联编码", ColumnDescDef.CODE);

    /** 设备列表 */
    ColumnDesc DEV_LIST = new ColumnDesc("设备列表", ColumnDescDef.REMARK);

    /** 批处理 */
    ColumnDesc IS_BP = new ColumnDesc("批处理", ColumnDescDef.BOOL);

    /** 待料区编码 */
    ColumnDesc WAIT_LOC_CODE = new ColumnDesc("待料区编码", ColumnDescDef.CODE);

    /** 对照类型编码 */
    ColumnDesc LB_FIELD_TYPE_CODE = new ColumnDesc("对照类型编码", ColumnDescDef.CODE);

    /** 对照类型 */
    ColumnDesc LB_FIELD_CLS = new ColumnDesc("对照类型", ColumnDescDef.STAT, column -> {
       column.addMapValue(1, "标签规则");
       column.addMapValue(2, "标签二维码解析规则");
    });

    /** 对照类型名称 */
    ColumnDesc LB_FIELD_TYPE_NAME = new ColumnDesc("对照类型名称", ColumnDescDef.CODE);

    /** 规则编码 */
    ColumnDesc LABEL_RULE_CODE = new ColumnDesc("规则编码", ColumnDescDef.CODE);

    /** 规则名称 */
    ColumnDesc LABEL_RULE_NAME = new ColumnDesc("规则名称", ColumnDescDef.NAME);

    /** 标签规则类型 */
    ColumnDesc LABEL_TYPE = new ColumnDesc("规则类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "序列LPN");
        column.addMapValue(2, "容器LPN");
        column.addMapValue(3, "客退LPN");
        column.addMapValue(4, "物料批次");
        column.addMapValue(5, "产品序列LPN");
        column.addMapValue(6, "设备LPN");
        column.addMapValue(7, "工装LPN");
        column.addMapValue(8, "备件LPN");
        column.addMapValue(10, "盛具LPN");
    });

    /** 流水号进制 */
    ColumnDesc SN_CODE = new ColumnDesc("流水号进制", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "十进制");
        column.addMapValue(2, "十六进制");
        column.addMapValue(3, "三十二进制");
        column.addMapValue(4, "三十六进制");
    });

    /** 流水号位数 */
    ColumnDesc SN_SIZE = new ColumnDesc("流水号位数", ColumnDescDef.INT);

    /** 元素排序 */
    ColumnDesc RULE_SORT = new ColumnDesc("元素排序", ColumnDescDef.REMARK);

    /** 内容摘要 */
    ColumnDesc RULE_MD5 = new ColumnDesc("内容摘要", ColumnDescDef.CODE);

    /** 流水号值 */
    ColumnDesc SN_VALUE = new ColumnDesc("流水号值", ColumnDescDef.INT64);

    /** 对照序号 */
    ColumnDesc LB_FIELD_REL_KEY = new ColumnDesc("对照序号", ColumnDescDef.INT);

    /** 对照字段 */
    ColumnDesc FIELD_NAME = new ColumnDesc("对照字段", ColumnDescDef.CODE);

    /** 对照字段国际化 */
    ColumnDesc FIELD_MSG_KEY = new ColumnDesc("对照字段国际化", ColumnDescDef.NAME);

    /** 对照字段名称 */
    ColumnDesc FIELD_MSG_VALUE = new ColumnDesc("对照字段名称", ColumnDescDef.NAME);

    /** 固定字段 */
    ColumnDesc IS_FIX = new ColumnDesc("固定字段", ColumnDescDef.BOOL);

    /** 模板编码 */
    ColumnDesc LABEL_TEMP_CODE = new ColumnDesc("模板编码", ColumnDescDef.CODE);

    /** 模板名称 */
    ColumnDesc LABEL_TEMP_NAME = new ColumnDesc("模板名称", ColumnDescDef.NAME);

    /** 打印工具 */
    ColumnDesc PRT_TOOL_TYPE = new ColumnDesc("打印工具类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "ActiveReports ");
        column.addMapValue(1, "CloudLabel");
        column.addMapValue(2, "Bartender");
        column.addMapValue(3, "Codesoft");
        column.addMapValue(4, "ZPL指令");
    });

    /** 模板归类 */
    ColumnDesc LABEL_CLASS = new ColumnDesc("模板归类", ColumnDescDef.NAME);

    /** 模板类型 */
    ColumnDesc LABEL_TEMP_TYPE = new ColumnDesc("模板类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "序列LPN");
        column.addMapValue(2, "容器LPN");
        column.addMapValue(3, "客退LPN");
        column.addMapValue(4, "物料批次");
        column.addMapValue(5, "产品序列LPN");
        column.addMapValue(6, "设备LPN");
        column.addMapValue(7, "工装LPN");
        column.addMapValue(8, "备件LPN");
        column.addMapValue(9, "物料");
        column.addMapValue(10, "盛具LPN");
    });

    /** 选项编码 */
    ColumnDesc ITEM_CODE = new ColumnDesc("选项编码", ColumnDescDef.CODE);

    /** 选项类别 */
    ColumnDesc ITEM_TYPE = new ColumnDesc("选项类别", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "单位");
        column.addMapValue(2, "检验工具");
        column.addMapValue(3, "维修工具");
        column.addMapValue(4, "维修方法");
        column.addMapValue(5, "在线清点原因");
        column.addMapValue(6, "采购原因");
        column.addMapValue(7, "在库物料锁定原因");
        column.addMapValue(8, "在库物料借用原因");
        column.addMapValue(9, "停线类型");
    });

    /** 选项值 */
    ColumnDesc ITEM_VALUE = new ColumnDesc("选项值", ColumnDescDef.REMARK);

    /** 采购原因编码 */
    ColumnDesc PR_REASON_CODE = new ColumnDesc("采购原因编码", ColumnDescDef.CODE);

    /** 采购原因名称 */
    ColumnDesc PR_REASON_NAME = new ColumnDesc("采购原因名称", ColumnDescDef.NAME);

    /** 工序编码 */
    ColumnDesc WP_ID = new ColumnDesc("工序编码", ColumnDescDef.CODE);

    /** 工位编码 */
    ColumnDesc WU_ID = new ColumnDesc("工位编码", ColumnDescDef.CODE);

    /** 工序名称 */
    ColumnDesc WP_NAME = new ColumnDesc("工序名称", ColumnDescDef.NAME);

    /** 上工序名称 */
    ColumnDesc UP_WP_NAME = new ColumnDesc("上工序名称", ColumnDescDef.NAME);

    /** 下工序名称 */
    ColumnDesc DW_WP_NAME = new ColumnDesc("下工序名称", ColumnDescDef.NAME);

    /** 不良品维修工序 */
    ColumnDesc IS_NGDEAL_WP = new ColumnDesc("不良品维修工序", ColumnDescDef.BOOL);

    /** 采集工序 */
    ColumnDesc IS_CLCT_WP = new ColumnDesc("采集工序", ColumnDescDef.BOOL);

    /** 转换标签工序 */
    ColumnDesc IS_TF_LB = new ColumnDesc("转换标签工序", ColumnDescDef.BOOL);

    /** 新生产标签类型编码 */
    ColumnDesc NEW_LBTYPE_CODE = new ColumnDesc("新生产标签类型编码", ColumnDescDef.CODE);

    /** 批次检验工序 */
    ColumnDesc IS_BAT_QC = new ColumnDesc("批次检验工序", ColumnDescDef.BOOL);

    /** 批次检验层级 */
    ColumnDesc CL_LEV_TYPE = new ColumnDesc("批次检验层级", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "送检标签");
        column.addMapValue(2, "内层标签");
    });

    /** 工序执行时间控制 */
    ColumnDesc LBWP_DPART_TYPE = new ColumnDesc("工序执行时间控制", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "不控制");
        column.addMapValue(1, "严格控制");
    });

    /** 首件检验工序 */
    ColumnDesc IS_PSPL_FST = new ColumnDesc("首件检验工序", ColumnDescDef.BOOL);

    /** 工序作业类型 */
    ColumnDesc WP_WORK_TYPE = new ColumnDesc("工序作业类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "自制");
        column.addMapValue(2, "委外");
    });

    /** 连续不良预警数量 */
    ColumnDesc CTN_NG_QTY = new ColumnDesc("连续不良预警数量", ColumnDescDef.QTY);

    /** ERP工序编码 */
    ColumnDesc ERP_WP_CODE = new ColumnDesc("ERP工序编码", ColumnDescDef.CODE);

    /** 数据处理模式 */
    ColumnDesc DATA_TRANS_TYPE = new ColumnDesc("数据处理模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "数据检查同步、数据保存同步");
        column.addMapValue(2, "数据检查同步、数据保存异步");
        column.addMapValue(3, "数据检查异步、数据保存异步");
    });

    /** SMT扣数模式 */
    ColumnDesc SMT_SUBQTY_TYPE = new ColumnDesc("SMT扣数模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "工单生产数量+位置吸取数量均来源于设备生产数据");
        column.addMapValue(1, "工单生产数量来源于工序生产数量");
        column.addMapValue(2, "工单生产数量+位置理论吸取数量均来源于工序生产数量");
    });

    /** 工序执行时间控制明细来源 */
    ColumnDesc LBWP_DPART_DTSRC = new ColumnDesc("工序执行时间控制明细来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "产品工序参数");
        column.addMapValue(1, "基础工艺工序参数");
        column.addMapValue(2, "工单工艺工序参数");
    });

    /** 标签二维码规则编码 */
    ColumnDesc QRCODE_CODE = new ColumnDesc("标签二维码规则编码", ColumnDescDef.CODE);

    /** 规则名称 */
    ColumnDesc QRCODE_NAME = new ColumnDesc("规则名称", ColumnDescDef.NAME);

    /** 二维码格式 */
    ColumnDesc QRCODE_TYPE = new ColumnDesc("二维码格式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "普通文本");
        column.addMapValue(2, "JSON");
    });

    /** 类型 */
    ColumnDesc QRCODE_CLASS = new ColumnDesc("类型", ColumnDescDef.STAT, column -> column.addMapValue(1, "序列号LPN"));

    /** 内容 */
    ColumnDesc QRCODE_DATA = new ColumnDesc("内容", ColumnDescDef.MEMO);

    /** 字段 */
    ColumnDesc BS_ID_QRCODE_FIELD_NAME = new ColumnDesc("字段", ColumnDescDef.CODE);

    /** 字段名称 */
    ColumnDesc BS_ID_QRCODE_FIELD_MSG_VALUE = new ColumnDesc("字段名称", ColumnDescDef.NAME);

    /** 字段对照码排序 */
    ColumnDesc BS_ID_QRCODE_SORT_STR = new ColumnDesc("字段对照码排序", ColumnDescDef.NAME);

    /** 字段对照码 */
    ColumnDesc BS_ID_QRCODE_FIELD_REL = new ColumnDesc("字段对照码", ColumnDescDef.INT);

    /** 数据类型 */
    ColumnDesc BS_ID_QRCODE_DTYPE_REL = new ColumnDesc("数据类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "字符");
        column.addMapValue(2, "数字");
        column.addMapValue(3, "日期");
    });

    /** 分隔符 */
    ColumnDesc BS_ID_QRCODE_SPLIT_REL = new ColumnDesc("分隔符", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "&");
        column.addMapValue(2, "空格");
        column.addMapValue(3, "|");
        column.addMapValue(4, "#");
        column.addMapValue(5, "@");
        column.addMapValue(6, "-");
        column.addMapValue(7, "_");
        column.addMapValue(8, "/");
        column.addMapValue(9, "\\");
        column.addMapValue(10, "*");
        column.addMapValue(11, ",");
        column.addMapValue(12, ";");
        column.addMapValue(13, "$");
    });

    /** 日期格式 */
    ColumnDesc BS_ID_QRCODE_DATE_REL = new ColumnDesc("日期格式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "yyyyMMdd");
        column.addMapValue(2, "yyMMdd");
        column.addMapValue(3, "yyyyMM");
        column.addMapValue(4, "yyMM");
        column.addMapValue(5, "yyyyww");
        column.addMapValue(6, "yyww");
        column.addMapValue(7, "yyyy-MM-dd");
        column.addMapValue(8, "yy-MM-dd");
        column.addMapValue(9, "yyyy-MM");
        column.addMapValue(10, "yy-MM");
        column.addMapValue(11, "yyyy-ww");
        column.addMapValue(12, "yy-ww");
        column.addMapValue(13, "yyyy/MM/dd");
        column.addMapValue(14, "yy/MM/dd");
        column.addMapValue(15, "yyyy/MM");
        column.addMapValue(16, "yy/MM");
        column.addMapValue(17, "yyyy/ww");
        column.addMapValue(18, "yy/ww");
        column.addMapValue(19, "yyyy.MM.dd");
        column.addMapValue(20, "yy.MM.dd");
        column.addMapValue(21, "yyyy.MM");
        column.addMapValue(22, "yy.MM");
        column.addMapValue(23, "yyyy.ww");
        column.addMapValue(24, "yy.ww");
    });

    /** 生成LPN */
    ColumnDesc BS_ID_QRCODE_IS_CRT_LPN = new ColumnDesc("生成LPN", ColumnDescDef.BOOL);

    /** 外部key */
    ColumnDesc BS_ID_QRCODE_REL_KEY = new ColumnDesc("外部key", ColumnDescDef.CODE);

    /** LPN */
    ColumnDesc LPN = new ColumnDesc("LPN", ColumnDescDef.CODE);

    /** LPN类型 */
    ColumnDesc LPN_TYPE = new ColumnDesc("LPN类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "序列");
        column.addMapValue(2, "容器");
    });

    /** 采购单编码 */
    ColumnDesc PO_CODE = new ColumnDesc("采购单编码", ColumnDescDef.CODE);

	ColumnDesc LPN_CRS_TYPE = new ColumnDesc("容器混装模式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "不管控");
		column.addMapValue(2, "单一物料");
		column.addMapValue(3, "指定物料");
	});

	ColumnDesc DC =new ColumnDesc("D/C", CODE);











































	ColumnDesc LPN_USE_TYPE = new ColumnDesc("容器用途", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "不管控");
		column.addMapValue(1, "上架且解除容器关系");
		column.addMapValue(2, "智能物流周转");
	});

	ColumnDesc LPN_NEST_TYPE = new ColumnDesc("容器嵌套模式", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "未知");
		column.addMapValue(1, "不允许");
		column.addMapValue(2, "允许");
	});

	ColumnDesc LPN_LOC_STAT = new ColumnDesc("容器位置状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "在库");
		column.addMapValue(2, "出库");
	});



	ColumnDesc REG_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "手动创建");
		column.addMapValue(2, "外部导入");
		column.addMapValue(3, "供应商标签管理系统");
	});



	ColumnDesc LPN_UNIT_TYPE = new ColumnDesc("容量单位", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "未定义");
		column.addMapValue(1, "LPN个数");
	});







	ColumnDesc SPARE_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "正常");
		column.addMapValue(1, "保养");
		column.addMapValue(2, "维修");
		column.addMapValue(3, "报废");
		column.addMapValue(4, "待检验");
		column.addMapValue(6, "不良");
		column.addMapValue(7, "退货");
		column.addMapValue(8, "丢失");
	});



	ColumnDesc SPARE_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "手动创建");
		column.addMapValue(1, "来料入库");
		column.addMapValue(2, "第三方系统");
	});









	ColumnDesc SWHDEV_LOC_STAT = new ColumnDesc("位置",ColumnDescDef.STAT,column -> {
		column.addMapValue(0, "在库");
		column.addMapValue(1, "在线");
	});



































	ColumnDesc BOM_SIDE = new ColumnDesc("板面",ColumnDescDef.STAT,column -> {
		column.addMapValue(0, "整体");
		column.addMapValue(1, "正面");
		column.addMapValue(2, "反面");
	});































	ColumnDesc TRAN_INC= new ColumnDesc("序号",INT64);

	ColumnDesc TRX_CODE= new ColumnDesc("交易编码",CODE);

	ColumnDesc TRX_SEQ= new ColumnDesc("交易序号",INT);

    ColumnDesc TRX_TYPE =
            new ColumnDesc("交易类型", ColumnDescDef.CODE, column -> {       //交易类型
                column.addMapValue("BS0027", "盘点");
                column.addMapValue("BS0028", "盘盈");
                column.addMapValue("BS0029", "盘亏");
                column.addMapValue("BS0030", "良品调拨");
                column.addMapValue("BS0031", "良品调出");
                column.addMapValue("BS0032", "良品调入");
                column.addMapValue("BS0033", "不良品调拨");
                column.addMapValue("BS0034", "不良品调出");
                column.addMapValue("BS0035", "不良品调入");
                column.addMapValue("BS0036", "分拆入");
                column.addMapValue("BS0037", "分拆出");
                column.addMapValue("BS0039", "出库单出库");
                column.addMapValue("BS0040", "出库超领");
                column.addMapValue("BS0041", "出库取消");
                column.addMapValue("BS0042", "出库超退");
                column.addMapValue("BS0043", "其它出库");
                column.addMapValue("BS0044", "不良品出库");
                column.addMapValue("BS0045", "供应商退货");
                column.addMapValue("BS0046", "报废出库");
                column.addMapValue("BS0047", "报废调拨");
                column.addMapValue("BS0048", "报废调出");
                column.addMapValue("BS0049", "报废调入");

                column.addMapValue("BS0050", "退料");
                column.addMapValue("BS0051", "不良品退料");
                column.addMapValue("BS0052", "委外收料 ");
                column.addMapValue("BS0053", "委外收料确认");
                column.addMapValue("BS0054", "产品收料 ");
                column.addMapValue("BS0055", "产品收料确认");
                column.addMapValue("BS0056", "来料标本确认");


                column.addMapValue("BS0057", "工单关单");
                column.addMapValue("BS0062", "自定义出库");


                column.addMapValue("WMS0001", "锡膏胶水出库");
                column.addMapValue("WMS0002", "锡膏胶水冷冻");
                column.addMapValue("WMS0003", "工单备料");
                column.addMapValue("WMS0004", "研发领料");
                column.addMapValue("WMS0005", "维修领料");
                column.addMapValue("WMS0006", "生产补料");
                column.addMapValue("WMS0007", "产品出货");
                column.addMapValue("WMS0008", "生成波次");
                column.addMapValue("WMS0009", "编辑波次");
                column.addMapValue("WMS0010", "波次拣货");
                column.addMapValue("WMS0011", "生产收料 ");
                column.addMapValue("WMS0012", "生产收料确认");
                column.addMapValue("WMS0013", "无关联ERP出库");

                column.addMapValue("WMS0014", "备料取消");


                column.addMapValue("WMS0017", "跨组织良品调拨");
                column.addMapValue("WMS0018", "跨组织良品调出");
                column.addMapValue("WMS0019", "跨组织良品调入");
                column.addMapValue("WMS0020", "跨组织不良品调拨");
                column.addMapValue("WMS0021", "跨组织不良品调出");
                column.addMapValue("WMS0022", "跨组织不良品调入");
                column.addMapValue("WMS0023", "工单超领");
                column.addMapValue("WMS0024", "未领料出库");
                column.addMapValue("WMS0025", "未领料备料");
                column.addMapValue("WMS0026", "仓库物料借用");
                column.addMapValue("WMS0028", "仓库借用物料归还");
                column.addMapValue("WMS0029", "仓库借用物料丢失");

                column.addMapValue("MES0001", "报生产数");
                column.addMapValue("MES0002", "排位表微调");
                column.addMapValue("MES0003", "工单需求变更");
                column.addMapValue("MES0004", "工单数量调整");
                column.addMapValue("MES0005", "工单入库申请");

                column.addMapValue("QCS0001", "检验单质量状态");

                column.addMapValue("QCS0002", "EAM来料检验");
                column.addMapValue("QCS0003", "超期复检良品");
                column.addMapValue("QCS0004", "超期复检不良品");
                column.addMapValue("QCS0005", "超期复检报废品");

                column.addMapValue("QCS0006", "在库检验良品");
                column.addMapValue("QCS0007", "在库检验不良品");
                column.addMapValue("QCS0008", "在库检验报废品");


                column.addMapValue("QCS0009", "最终检验（FQC）良品");
                column.addMapValue("QCS0010", "最终检验（FQC）不良品");
                column.addMapValue("QCS0011", "最终检验（FQC）报废品");


                column.addMapValue("QCS0012", "出货检验（OQC）良品");
                column.addMapValue("QCS0013", "出货检验（OQC）不良品");
                column.addMapValue("QCS0014", "出货检验（OQC）报废品");

                column.addMapValue("QCS0015", "IQC合格品");
                column.addMapValue("QCS0016", "IQC不合格品");
                column.addMapValue("QCS0017", "IQC检验过程报废品");
                column.addMapValue("QCS0018", "IQC标本");
                column.addMapValue("QCS0019", "IQC MRB让步接受");
                column.addMapValue("QCS0020", "IQC MRB退供应商");
                column.addMapValue("QCS0021", "IQC MRB拒绝接受");
                column.addMapValue("QCS0022", "IQC MRB报废");
                column.addMapValue("QCS0023", "IQC MRB挑选（合格入库）");
                column.addMapValue("QCS0024", "IQC MRB挑选（不合格入库）");
                column.addMapValue("QCS0025", "IQC MRB挑选（不合格拒收）");
                column.addMapValue("QCS0026", "IQC MRB挑选（不合格退供应商）");
                column.addMapValue("QCS0027", "IQC MRB挑选（不合格报废）");


                column.addMapValue("QCS0028", "OQC MRB让步接受");
                column.addMapValue("QCS0029", "OQC MRB拒绝接受");
                column.addMapValue("QCS0030", "OQC MRB报废");
                column.addMapValue("QCS0031", "OQC MRB维修");
                column.addMapValue("QCS0032", "OQC MRB返工");
                column.addMapValue("QCS0033", "OQC MRB挑选（合格）");
                column.addMapValue("QCS0034", "OQC MRB挑选（维修）");
                column.addMapValue("QCS0035", "OQC MRB挑选（返工）");
                column.addMapValue("QCS0036", "OQC MRB挑选（报废）");


                column.addMapValue("QCS0037", "FQC MRB让步接受");
                column.addMapValue("QCS0038", "FQC MRB拒绝接受");
                column.addMapValue("QCS0039", "FQC MRB报废");
                column.addMapValue("QCS0040", "FQC MRB维修");
                column.addMapValue("QCS0041", "FQC MRB返工");
                column.addMapValue("QCS0042", "FQC MRB挑选（合格）");
                column.addMapValue("QCS0043", "FQC MRB挑选（维修）");
                column.addMapValue("QCS0044", "FQC MRB挑选（返工）");
                column.addMapValue("QCS0045", "FQC MRB挑选（报废）");


                column.addMapValue("QCS0054", "生产入库检验合格品");
                column.addMapValue("QCS0055", "生产入库检验不合格品");
                column.addMapValue("QCS0056", "生产入库检验过程报废品");
                column.addMapValue("QCS0057", "生产入库检验 MRB让步接受");
                column.addMapValue("QCS0058", "生产入库检验 MRB报废");
                column.addMapValue("QCS0059", "生产入库检验 MRB挑选(合格入库)");
                column.addMapValue("QCS0060", "生产入库检验 MRB挑选(不合格入库)");
                column.addMapValue("QCS0061", "生产入库检验 MRB挑选(不合格报废)");

                column.addMapValue("EAM0001", "设备采购入库");
                column.addMapValue("EAM0002", "工装采购入库");
                column.addMapValue("EAM0003", "备件采购入库");
                column.addMapValue("EAM0004", "工装出库");
                column.addMapValue("EAM0005", "备件出库");
                column.addMapValue("EAM0006", "工装调拨");
                column.addMapValue("EAM0007", "备件调拨");
                column.addMapValue("EAM0008", "工装报废");
                column.addMapValue("EAM0009", "备件报废");
                column.addMapValue("EAM0010", "设备报废");
                column.addMapValue("EAM0011", "设备调拨");
                column.addMapValue("EAM0012", "设备调出");
                column.addMapValue("EAM0013", "设备调入");
                column.addMapValue("EAM0014", "工装调出");
                column.addMapValue("EAM0015", "工装调入");
                column.addMapValue("EAM0016", "备件调出");
                column.addMapValue("EAM0017", "备件调入");
                column.addMapValue("EAM0018", "工装外部送修");
                column.addMapValue("EAM0019", "备件外部送修");
                column.addMapValue("EAM0020", "设备外部送修");

                column.addMapValue("EAM0021", "工装外部送修完成");
                column.addMapValue("EAM0022", "备件外部送修完成");
                column.addMapValue("EAM0023", "设备外部送修完成");
                column.addMapValue("EAM0024", "设备外部校准");
                column.addMapValue("EAM0025", "工装外部校准");
                column.addMapValue("EAM0026", "设备外部校准完成");
                column.addMapValue("EAM0027", "工装外部校准完成");

                column.addMapValue("EAM0028", "设备退库");
                column.addMapValue("EAM0029", "工装退库");
                column.addMapValue("EAM0030", "备件退库");
                column.addMapValue("EAM0031", "工装领用");
                column.addMapValue("EAM0032", "备件领用");
                column.addMapValue("EAM0033", "设备退货");
                column.addMapValue("EAM0034", "工装退货");
                column.addMapValue("EAM0035", "备件退货");
                column.addMapValue("EAM0036", "设备内部校准");
                column.addMapValue("EAM0037", "工装内部校准");
                column.addMapValue("EAM0038", "设备内部校准完成");
                column.addMapValue("EAM0039", "工装内部校准完成");
                column.addMapValue("EAM0040", "设备盘点");
                column.addMapValue("EAM0041", "设备盘盈");
                column.addMapValue("EAM0042", "设备盘亏");
                column.addMapValue("EAM0043", "工装盘点");
                column.addMapValue("EAM0044", "工装盘盈");
                column.addMapValue("EAM0045", "工装盘亏");
                column.addMapValue("EAM0046", "备件盘点");
                column.addMapValue("EAM0047", "备件盘盈");
                column.addMapValue("EAM0048", "备件盘亏");

                column.addMapValue("MAS0001", "形态转换");
                column.addMapValue("MAS0003", "产品拆卸");
                column.addMapValue("MAS0004", "盛具借出");
                column.addMapValue("MAS0005", "盛具归还");
                column.addMapValue("MAS0007", "工序委外收料");
                column.addMapValue("MAS0008", "工序委外发料");
                column.addMapValue("MAS0009", "工序委外退料");
                column.addMapValue("MAS0011", "工序委外退料冲销");
                column.addMapValue("MAS0010", "工序委外收料确认");
                column.addMapValue("MAS0012", "盛具转运");
                column.addMapValue("MAS0013", "盛具转出");
                column.addMapValue("MAS0014", "盛具转入");
                column.addMapValue("MAS0015", "盛具入库");
                column.addMapValue("MAS0016", "盛具报废");
                column.addMapValue("MAS0017", "拆卸出");
                column.addMapValue("MAS0018", "拆卸入");
                column.addMapValue("MAS0023", "新增工单委外单");
                column.addMapValue("MAS0024", "关闭工单委外单");
            }
            );

    ColumnDesc TRX_DATE =
            new ColumnDesc("交易时间", ColumnDescDef.DATE);

    ColumnDesc TRX_BY =
            new ColumnDesc("交易人", ColumnDescDef.CODE);

    ColumnDesc TRX_NAME =
            new ColumnDesc("交易人名称", ColumnDescDef.CODE);

	ColumnDesc OPT_SRC_TYPE = new ColumnDesc("来源类型", ColumnDescDef.STAT, (c) -> {
		
		// 来源类型：
		// 1-收料
		// 2-收料确认
		// 3-储位绑定
		// 4-盘点
		// 5-储位调整
		// 6-在库分拆
		// 7-回温
		// 8-搅拌
		// 9-粘力测试
		// 10-冷冻
		// 11-出库单出库
		// 12-出库取消
		// 13-其它出库单
		// 14-不良品出库单
		// 15-供应商退货单
		// 16-报废申请单
		// 17-自定义出库单
		// 18-波次拣货
		// 19-出库品质确认
		// 20-单据类退料
		// 21-单据类不良品退料
		// 22-调拨领料
		// 23-首套料备料
		// 24-低位预警备料
		// 25-异备
		// 26-整工单备料
		// 27-非IMS类备料
		// 28-返工类备料
		// 29-研发领料
		// 30-维修领料
		// 31-生产补料
		// 32-产品出货
		// 33-包装
		// 34-拆包
		// 35-SMT类首套上料
		// 36-SMT类接料
		// 37-在线分拆
		// 38-在线LPN合并
		// 39-转产共用料清点
		// 40-排位表微调
		// 41-需求变更
		// 42-领用
		// 43-工单退料
		// 44-工单不良品退料
		// 45-领料
		// 46-SMT类投产
		// 47-调拨
		// 48-借料
		// 49-转产
		// 50-SMT类手摆料上料
		// 51-SMT类Tray上料
		// 52-SMT类PCB上料
		// 53-SMT类辅材上料
		// 54-在线物料清点
		// 55-工单关单
		// 56-非IMS类退料
		// 57-通用类上料
		// 58-上料品质确认
		// 59-无关联ERP出库
		// 60-计划数量调整
		// 61-工单取消
		// 62-工单完工
		// 63-在库检验
		// 66-储位解绑
		// 67-程序切换
		// 68-在库序列LPN合并
		// 69-工单物料转移
		// 70-设备采购入库
		// 71-工装采购入库
		// 72-备件采购入库
		// 73-工装领用
		// 74-备件领用
		// 75-工装出库
		// 76-备件出库
		// 77-工装调拨
		// 78-备件调拨
		// 79-工装报废
		// 80-备件报废
		// 81-设备报废
		// 82-ECN变更
		// 83-IQC来料检验
		// 84-超期复检
		// 85-在库检验
		// 86-首件检验
		// 87-末件检验
		// 88-制程巡检
		// 89-FQC最终检验
		// 90-OQC出货检验
		// 91-上料检验
		// 92-退料检验
		// 93-出库检验
		// 94-来料MRB
		// 95-产品MRB
		// 96-设备调拨
		// 97-工装外部送修
		// 98-备件外部送修
		// 99-设备外部送修
		// 100-设备外部校准
		// 101-工装外部校准
		// 103-SMT类非在产首套上料
		// 106-AGV通用配送
		// 107-单据关单
		// 108-波次出库拣选
		// 110-工装退货
		// 111-备件退货
		// 112-设备退货
		// 113-设备内部校准
		// 114-工装内部校准
		// 115-超期复检MRB评审
		// 116-在库检验MRB评审
		// 117-组合物料分拆
		// 120-通用类简易料号防错
		// 121-生产计划分拆
		// 122-生产原材料LPN注册
		// 123-试产类备料
		// 126-生产入库检验
		// 127-生产入库检验MRB评审
		// 128-物料借用
		// 129-设备盘点
		// 130-工装盘点
		// 131-备件盘点
		// 132-物料归还
		// 133-物料借用单手动关单
		// 140-第三方系统TRAY盘绑定
		// 501-形态转换
		// 504-盛具借出
		// 505-盛具归还
		// 512-盛具转运
		// 513-盛具转出
		// 514-盛具转入
		// 515-盛具入库
		// 516-盛具报废
		// 517-拆卸出
		// 518-拆卸入
		// 523-新增工单委外单
		// 507-工序委外收料
		// 508-工序委外发料
		// 509-工序委外退料
		// 510-委外收料确认
		// 511-工序委外退料冲销

		// 1001-原材料接收
		// 1002-原材料上机
		c.addMapValue(1, "收料");
	    c.addMapValue(2, "收料确认");
	    c.addMapValue(3, "储位绑定");
	    c.addMapValue(4, "盘点");
	    c.addMapValue(5, "储位调整");
	    c.addMapValue(6, "在库分拆");
	    c.addMapValue(7, "回温");
	    c.addMapValue(8, "搅拌");
	    c.addMapValue(9, "粘力测试");
	    c.addMapValue(10, "冷冻");
	    c.addMapValue(11, "出库单出库");
	    c.addMapValue(12, "出库取消");
	    c.addMapValue(13, "其它出库单");
	    c.addMapValue(14, "不良品出库单");
	    c.addMapValue(15, "供应商退货单");
	    c.addMapValue(16, "报废申请单");
	    c.addMapValue(17, "自定义出库单");
	    c.addMapValue(18, "波次拣货");
	    c.addMapValue(19, "出库品质确认");
	    c.addMapValue(20, "单据类退料");
	    c.addMapValue(21, "单据类不良品退料");
	    c.addMapValue(22, "调拨领料");
	    c.addMapValue(23, "首套料备料");
	    c.addMapValue(24, "低位预警备料");
	    c.addMapValue(25, "异备");
	    c.addMapValue(26, "整工单备料");
	    c.addMapValue(27, "非IMS类备料");
	    c.addMapValue(28, "返工类备料");
	    c.addMapValue(29, "研发领料");
	    c.addMapValue(30, "维修领料");
	    c.addMapValue(31, "生产补料");
	    c.addMapValue(32, "产品出货");
	    c.addMapValue(33, "包装");
	    c.addMapValue(34, "拆包");
	    c.addMapValue(35, "SMT类首套上料");
	    c.addMapValue(36, "SMT类接料");
	    c.addMapValue(37, "在线分拆");
	    c.addMapValue(38, "在线LPN合并");
	    c.addMapValue(39, "转产共用料清点");
	    c.addMapValue(40, "排位表微调");
	    c.addMapValue(41, "需求变更");
	    c.addMapValue(42, "领用");
	    c.addMapValue(43, "工单退料");
	    c.addMapValue(44, "工单不良品退料");
	    c.addMapValue(45, "领料");
	    c.addMapValue(46, "SMT类投产");
	    c.addMapValue(47, "调拨");
	    c.addMapValue(48, "借料");
	    c.addMapValue(49, "转产");
	    c.addMapValue(50, "SMT类手摆料上料");
	    c.addMapValue(51, "SMT类Tray上料");
	    c.addMapValue(52, "SMT类PCB上料");
	    c.addMapValue(53, "SMT类辅材上料");
	    c.addMapValue(54, "在线物料清点");
	    c.addMapValue(55, "工单关单");
	    c.addMapValue(56, "非IMS类退料");
	    c.addMapValue(57, "通用类上料");
	    c.addMapValue(58, "上料品质确认");
	    c.addMapValue(59, "无关联ERP出库");
	    c.addMapValue(60, "计划数量调整");
	    c.addMapValue(61, "工单取消");
	    c.addMapValue(62, "工单完工");
	    c.addMapValue(63, "在库检验");
	    c.addMapValue(66, "储位解绑");
	    c.addMapValue(67, "程序切换");
	    c.addMapValue(68, "在库序列LPN合并");
	    c.addMapValue(69, "工单物料转移");
	    c.addMapValue(70, "设备采购入库");
	    c.addMapValue(71, "工装采购入库");
        c.addMapValue(72, "备件采购入库");
        c.addMapValue(73, "工装领用");
        c.addMapValue(74, "备件领用");
        c.addMapValue(75, "工装出库");
        c.addMapValue(76, "备件出库");
        c.addMapValue(77, "工装调拨");
        c.addMapValue(78, "备件调拨");
        c.addMapValue(79, "工装报废");
        c.addMapValue(80, "备件报废");
        c.addMapValue(81, "设备报废");
        c.addMapValue(82, "ECN变更");
        c.addMapValue(83, "IQC来料检验");
        c.addMapValue(84, "超期复检");
        c.addMapValue(85, "在库检验");
        c.addMapValue(86, "首件检验");
        c.addMapValue(87, "末件检验");
        c.addMapValue(88, "制程巡检");
        c.addMapValue(89, "FQC最终检验");
        c.addMapValue(90, "OQC出货检验");
        c.addMapValue(91, "上料检验");
        c.addMapValue(92, "退料检验");
        c.addMapValue(93, "出库检验");
        c.addMapValue(94, "来料MRB");
        c.addMapValue(95, "产品MRB");
        c.addMapValue(96, "设备调拨");
        c.addMapValue(97, "工装外部送修");
        c.addMapValue(98, "备件外部送修");
        c.addMapValue(99, "设备外部送修");
        c.addMapValue(100, "设备外部校准");
        c.addMapValue(101, "工装外部校准");
        c.addMapValue(103, "SMT类非在产首套上料");
        c.addMapValue(106, "AGV通用配送");
        c.addMapValue(107, "单据关单");
        c.addMapValue(108, "波次出库拣选");
        c.addMapValue(110, "工装退货");
        c.addMapValue(111, "备件退货");
        c.addMapValue(112, "设备退货");
        c.addMapValue(113, "设备内部校准");
        c.addMapValue(114, "工装内部校准");
        c.addMapValue(115, "超期复检MRB评审");
        c.addMapValue(116, "在库检验MRB评审");
        c.addMapValue(117, "组合物料分拆");
        c.addMapValue(120, "通用类简易料号防错");
        c.addMapValue(121, "生产计划分拆");
        c.addMapValue(122, "生产原材料LPN注册");        
        c.addMapValue(123, "试产类备料");
        c.addMapValue(126, "生产入库检验");
        c.addMapValue(127, "生产入库检验MRB评审");
        c.addMapValue(128, "物料借用");
        c.addMapValue(129, "设备盘点");
        c.addMapValue(130, "工装盘点");
        c.addMapValue(131, "备件盘点");
        c.addMapValue(132, "物料归还");
        c.addMapValue(133, "物料借用单手动关单");
        c.addMapValue(140, "第三方系统TRAY盘绑定");
        
        c.addMapValue(501, "形态转换");
        c.addMapValue(504, "盛具借出");
        c.addMapValue(505, "盛具归还");
        c.addMapValue(512, "盛具转运");
        c.addMapValue(513, "盛具转出");
        c.addMapValue(514, "盛具转入");
        c.addMapValue(515, "盛具入库");
        c.addMapValue(516, "盛具报废");
        c.addMapValue(517, "拆卸出");
        c.addMapValue(518, "拆卸入");
        c.addMapValue(523, "新增工单委外单");
        c.addMapValue(507, "工序委外收料");
        c.addMapValue(508, "工序委外发料");
        c.addMapValue(509, "工序委外退料");
        c.addMapValue(510, "委外收料确认");
        c.addMapValue(511, "工序委外退料冲销");       
        
        c.addMapValue(1001, "原材料接收");
        c.addMapValue(1002, "原材料上机");
	});

	ColumnDesc TRX_QTY = new ColumnDesc("数量", ColumnDescDef.QTY);

	ColumnDesc IO_TYPE = new ColumnDesc("标识", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(1, "入");
		c.addMapValue(2, "出");
	});

	ColumnDesc PO_SEQ = new ColumnDesc("采购单序号", ColumnDescDef.INT);

	ColumnDesc ASN = new ColumnDesc("ASN", ColumnDescDef.CODE);

	ColumnDesc ERP_LOTNO = new ColumnDesc("ERP批次", ColumnDescDef.CODE);

	ColumnDesc REF_TRX_CODE = new ColumnDesc("关联单据编码", ColumnDescDef.CODE);

	ColumnDesc REF_TRX_SEQ = new ColumnDesc("关联单据序号", ColumnDescDef.INT64);

	ColumnDesc TO_ORG_CODE = new ColumnDesc("目的组织编码", ColumnDescDef.CODE);

	ColumnDesc TO_ORG_NAME = new ColumnDesc("目的组织名称", ColumnDescDef.CODE);

	ColumnDesc TO_STORE_CODE = new ColumnDesc("目的仓库编码", ColumnDescDef.CODE);

	ColumnDesc TO_STORE_NAME = new ColumnDesc("目的仓库名称", ColumnDescDef.CODE);

	ColumnDesc MN_CODE = new ColumnDesc("需求单编码", ColumnDescDef.CODE);

	ColumnDesc PMN_CODE = new ColumnDesc("出库单编码", ColumnDescDef.CODE);

	ColumnDesc MO_CODE = new ColumnDesc("工单编码", ColumnDescDef.CODE);

	ColumnDesc IS_VMTRAN = new ColumnDesc("虚拟库交易", ColumnDescDef.BOOL);

	ColumnDesc SN_TREE_NODE = new ColumnDesc("节点", ColumnDescDef.CODE);

	ColumnDesc SN = new ColumnDesc("SN", ColumnDescDef.CODE);

	ColumnDesc APS_PL_CODE = new ColumnDesc("产线排程编码", ColumnDescDef.CODE);

	ColumnDesc IS_THISNEW = new ColumnDesc("本次新增", ColumnDescDef.BOOL);

	ColumnDesc REM_MINUTES = new ColumnDesc("生产剩余所需时间（分钟）", ColumnDescDef.QTY);

	ColumnDesc OD_PL_CODE = new ColumnDesc("原产线编码", ColumnDescDef.CODE);

	ColumnDesc DEF_PBDATE = new ColumnDesc("默认开始时间", ColumnDescDef.DATE);

	ColumnDesc APS_PBDATE = new ColumnDesc("排程开始时间", ColumnDescDef.DATE);

	ColumnDesc APS_PEDATE = new ColumnDesc("排程结束时间", ColumnDescDef.DATE);

	ColumnDesc APS_WP_CODE = new ColumnDesc("工序排程编码", ColumnDescDef.CODE);

	ColumnDesc LOCTRAN_INC = new ColumnDesc("序号", ColumnDescDef.INT64);

	ColumnDesc QUEUE_INC = new ColumnDesc("序号", ColumnDescDef.INT64);

	ColumnDesc TRX_POST = new ColumnDesc("过账", ColumnDescDef.BOOL);

	ColumnDesc POST_NUM = new ColumnDesc("提交次数", ColumnDescDef.INT);

	ColumnDesc POST_MSG = new ColumnDesc("返回信息", ColumnDescDef.STR_MAX);

	ColumnDesc POST_META = new ColumnDesc("元数据", ColumnDescDef.MEMO);

	ColumnDesc TRX_POST_BY = new ColumnDesc("过账用户", ColumnDescDef.CODE);

	ColumnDesc TRX_POST_DATE = new ColumnDesc("过账时间", ColumnDescDef.DATE);

	ColumnDesc IS_DEL = new ColumnDesc("强制删除", ColumnDescDef.BOOL);

	ColumnDesc DEL_REASON = new ColumnDesc("删除原因", ColumnDescDef.REMARK);

	ColumnDesc O_INF_TYPE = new ColumnDesc("外部接口类型", ColumnDescDef.STAT, (c)->{
		c.addMapValue(1, "ERP");
	});

	ColumnDesc O_TRX_CODE = new ColumnDesc("外部单据编码", ColumnDescDef.CODE);

	ColumnDesc O_TRX_TYPE = new ColumnDesc("外部单据类型", ColumnDescDef.CODE);

	ColumnDesc O_METHOD = new ColumnDesc("外部方法名", ColumnDescDef.CODE);

	ColumnDesc QUANTITY = new ColumnDesc("数量", ColumnDescDef.QTY);

	ColumnDesc MERGE_QUEUE_INC = new ColumnDesc("合并序号", ColumnDescDef.INT64);

	ColumnDesc MERGE_QTY = new ColumnDesc("合并数量", ColumnDescDef.QTY);

	ColumnDesc ERPCRPT_CODE = new ColumnDesc("过账编码", ColumnDescDef.CODE);

	ColumnDesc RMA_CODE = new ColumnDesc("客退编码", ColumnDescDef.CODE);

	ColumnDesc VM_MO_CODE = new ColumnDesc("组合工单编码", ColumnDescDef.CODE);

	ColumnDesc ERP_MO = new ColumnDesc("ERP工单编码", ColumnDescDef.CODE);

	ColumnDesc BSLOG_INC = new ColumnDesc("序号", ColumnDescDef.INT64);

    static final ColumnDesc EVT_CODE = new ColumnDesc("事件编码", ColumnDescDef.CODE, c -> {
        c.addMapValue("EVT_BS00001", "收料入库");
        c.addMapValue("EVT_BS00002", "储位绑定");
        c.addMapValue("EVT_BS00003", "盘点");
        c.addMapValue("EVT_BS00004", "良品调拨单");
        c.addMapValue("EVT_BS00005", "不良品调拨");
        c.addMapValue("EVT_BS00006", "储位调整");
        c.addMapValue("EVT_BS00007", "超期复检");
        c.addMapValue("EVT_BS00008", "在库分拆");
        c.addMapValue("EVT_BS00009", "工单关单");
        c.addMapValue("EVT_BS00010", "计划数量调整");
        c.addMapValue("EVT_BS00011", "工单取消");
        c.addMapValue("EVT_BS00012", "工单删除");
        c.addMapValue("EVT_BS00013", "工单调整");
        c.addMapValue("EVT_BS00014", "工单合并");
        c.addMapValue("EVT_BS00015", "工单分拆");
        c.addMapValue("EVT_BS00016", "生产计划下达");
        c.addMapValue("EVT_BS00017", "生产计划修改");
        c.addMapValue("EVT_BS00018", "生产计划删除");
        c.addMapValue("EVT_BS00019", "生产计划取消");
        c.addMapValue("EVT_BS00020", "报生产数");
        c.addMapValue("EVT_BS00021", "主计划调整");
        c.addMapValue("EVT_BS00022", "主计划删除");
        c.addMapValue("EVT_BS00023", "工单合并");
        c.addMapValue("EVT_BS00024", "解除合并");
        c.addMapValue("EVT_BS00025", "工位变更");
        c.addMapValue("EVT_BS00026", "预占");
        c.addMapValue("EVT_BS00027", "取消预占");
        c.addMapValue("EVT_BS00028", "主计划下达");
        c.addMapValue("EVT_BS00029", "主计划分拆");
        c.addMapValue("EVT_BS00030", "单据关闭");
        c.addMapValue("EVT_BS00031", "单据退单");
        c.addMapValue("EVT_BS00032", "排产预占");
        c.addMapValue("EVT_BS00033", "取消排产预占");
        c.addMapValue("EVT_BS00034", "单据提交");
        c.addMapValue("EVT_BS00035", "单据审核");
        c.addMapValue("EVT_BS00036", "产线计划排程");
        c.addMapValue("EVT_BS00037", "工序计划排程");

        // WMS
        c.addMapValue("EVT_WMS00001", "开始回温");
        c.addMapValue("EVT_WMS00002", "回温结束");
        c.addMapValue("EVT_WMS00003", "开始搅拌");
        c.addMapValue("EVT_WMS00004", "搅拌结束");
        c.addMapValue("EVT_WMS00005", "粘力测试");
        c.addMapValue("EVT_WMS00006", "锡膏/胶水领用");
        c.addMapValue("EVT_WMS00007", "锡膏/胶水用毕");
        c.addMapValue("EVT_WMS00008", "锡膏/胶水归还");
        c.addMapValue("EVT_WMS00009", "锡膏/胶水冷冻");
        c.addMapValue("EVT_WMS00010", "湿敏元器件拆封");
        c.addMapValue("EVT_WMS00011", "湿敏元器件封包");
        c.addMapValue("EVT_WMS00012", "湿敏元器件放入恒温恒湿箱");
        c.addMapValue("EVT_WMS00013", "湿敏元器件拿出恒温恒湿箱");
        c.addMapValue("EVT_WMS00014", "湿敏元器件烘烤");
        c.addMapValue("EVT_WMS00015", "湿敏元器件暴露时间清零");
        c.addMapValue("EVT_WMS00016", "生产出库");
        c.addMapValue("EVT_WMS00017", "其它出库");
        c.addMapValue("EVT_WMS00018", "不良品出库");
        c.addMapValue("EVT_WMS00019", "供应商退货");
        c.addMapValue("EVT_WMS00020", "报废出库");
        c.addMapValue("EVT_WMS00021", "报废调拨");
        c.addMapValue("EVT_WMS00022", "波次拣货");
        c.addMapValue("EVT_WMS00023", "出库品质确认");
        c.addMapValue("EVT_WMS00024", "出库取消");
        c.addMapValue("EVT_WMS00025", "单据类退料入库");
        c.addMapValue("EVT_WMS00026", "单据类不良品退料入库");
        c.addMapValue("EVT_WMS00027", "调拨领料");
        c.addMapValue("EVT_WMS00028", "首套料备料");
        c.addMapValue("EVT_WMS00029", "低位预警备料");
        c.addMapValue("EVT_WMS00030", "异备");
        c.addMapValue("EVT_WMS00031", "整工单备料");
        c.addMapValue("EVT_WMS00032", "非IMS类备料");
        c.addMapValue("EVT_WMS00033", "返工类备料");
        c.addMapValue("EVT_WMS00034", "研发领料");
        c.addMapValue("EVT_WMS00035", "维修领料");
        c.addMapValue("EVT_WMS00036", "生产补料");
        c.addMapValue("EVT_WMS00037", "产品出货");
        c.addMapValue("EVT_WMS00038", "包装");
        c.addMapValue("EVT_WMS00039", "拆包");
        c.addMapValue("EVT_WMS00040", "FIFO变更");
        c.addMapValue("EVT_WMS00041", "锁定");
        c.addMapValue("EVT_WMS00042", "解锁");
        c.addMapValue("EVT_WMS00043", "出库单报实际数");
        c.addMapValue("EVT_WMS00044", "领料");
        c.addMapValue("EVT_WMS00045", "SKU变更");
        c.addMapValue("EVT_WMS00046", "自定义出库");
        c.addMapValue("EVT_WMS00047", "退料品质确认");
        c.addMapValue("EVT_WMS00048", "补打LPN");
        c.addMapValue("EVT_WMS00049", "工单退料入库");
        c.addMapValue("EVT_WMS00050", "无关联ERP出库");
        c.addMapValue("EVT_WMS00051", "储位解绑");
        c.addMapValue("EVT_WMS00052", "备料取消");
        c.addMapValue("EVT_WMS00053", "在库序列LPN合并");
        c.addMapValue("EVT_WMS00054", "湿敏元器件品质确认");
        c.addMapValue("EVT_WMS00055", "出库送检");
        c.addMapValue("EVT_WMS00056", "退料送检");
        c.addMapValue("EVT_WMS00057", "不良品退料确认");
        c.addMapValue("EVT_WMS00058", "波次出库拣选");
        c.addMapValue("EVT_WMS00059", "智能仓储解锁");
        c.addMapValue("EVT_WMS00060", "工单不良品退料入库");
        c.addMapValue("EVT_WMS00062", "组合物料分拆");
        c.addMapValue("EVT_WMS00063", "试产类备料");
        c.addMapValue("EVT_WMS00064", "在库品质确认");
        c.addMapValue("EVT_WMS00065", "在库超期品质确认");
        c.addMapValue("EVT_WMS00067", "仓库物料借用");
        c.addMapValue("EVT_WMS00068", "仓库借用物料归还");

        // MES
        c.addMapValue("EVT_MES00001", "供料器绑定");
        c.addMapValue("EVT_MES00002", "供料器解绑");
        c.addMapValue("EVT_MES00003", "SMT类首套上料");
        c.addMapValue("EVT_MES00004", "SMT类接料");
        c.addMapValue("EVT_MES00005", "SMT类非在产首套上料");
        c.addMapValue("EVT_MES00006", "用毕处理");
        c.addMapValue("EVT_MES00007", "在线分拆");
        c.addMapValue("EVT_MES00008", "在线LPN合并");
        c.addMapValue("EVT_MES00009", "排位表微调");
        c.addMapValue("EVT_MES00010", "需求变更");
        c.addMapValue("EVT_MES00011", "程序校验");
        c.addMapValue("EVT_MES00012", "取消程序校验");
        c.addMapValue("EVT_MES00013", "投产");
        c.addMapValue("EVT_MES00014", "转产");
        c.addMapValue("EVT_MES00015", "锡膏校验");
        c.addMapValue("EVT_MES00016", "部分LPN借料");
        c.addMapValue("EVT_MES00017", "整LPN借料");
        c.addMapValue("EVT_MES00018", "设置预转产");
        c.addMapValue("EVT_MES00019", "取消预转产");
        c.addMapValue("EVT_MES00020", "下料");
        c.addMapValue("EVT_MES00021", "SMT类手贴料上料");
        c.addMapValue("EVT_MES00022", "SMT类Tray上料");
        c.addMapValue("EVT_MES00023", "SMT类PCB上料");
        c.addMapValue("EVT_MES00024", "SMT类辅材上料");
        c.addMapValue("EVT_MES00025", "在线物料清点");
        c.addMapValue("EVT_MES00026", "工单换线");
        c.addMapValue("EVT_MES00027", "通用类上料");
        c.addMapValue("EVT_MES00028", "上料品质确认");
        c.addMapValue("EVT_MES00029", "在线盘点");
        c.addMapValue("EVT_MES00030", "工单工位更换");
        c.addMapValue("EVT_MES00031", "混合LPN分拆");
        c.addMapValue("EVT_MES00032", "首套自动上料");
        c.addMapValue("EVT_MES00033", "程序切换");
        c.addMapValue("EVT_MES00034", "工单物料转移");
        c.addMapValue("EVT_MES00035", "生产退料确认");
        c.addMapValue("EVT_MES00036", "栈板绑定");
        c.addMapValue("EVT_MES00037", "栈板解绑");
        c.addMapValue("EVT_MES00038", "共用物料清点");
        c.addMapValue("EVT_MES00039", "智能供料器首套上料确认");
        c.addMapValue("EVT_MES00040", "设备投产");
        c.addMapValue("EVT_MES00041", "设备转产");
        c.addMapValue("EVT_MES00042", "设备取消转产");

        c.addMapValue("EVT_MES00045", "通用类简易料号防错");
        c.addMapValue("EVT_MES00046", "生产原材料注册");
        c.addMapValue("EVT_MES00047", "生成复用LPN");
        c.addMapValue("EVT_MES00048", "物料借料");
        c.addMapValue("EVT_MES00049", "在线物料位置绑定");
        c.addMapValue("EVT_MES00050", "在线物料位置解绑");
        c.addMapValue("EVT_MES00055", "第三方系统TRAY盘绑定");
        c.addMapValue("EVT_MES00056", "第三方系统TRAY盘解绑");

        // EAM
        c.addMapValue("EVT_EAM000001", "刮刀上线");
        c.addMapValue("EVT_EAM000002", "刮刀下线");
        c.addMapValue("EVT_EAM000003", "钢网上线");
        c.addMapValue("EVT_EAM000004", "钢网下线");
        c.addMapValue("EVT_EAM000005", "设备采购入库");
        c.addMapValue("EVT_EAM000006", "工装采购入库");
        c.addMapValue("EVT_EAM000007", "备件采购入库");
        c.addMapValue("EVT_EAM000008", "工装领用");
        c.addMapValue("EVT_EAM000009", "备件领用");
        c.addMapValue("EVT_EAM000010", "工装出库");
        c.addMapValue("EVT_EAM000011", "备件出库");
        c.addMapValue("EVT_EAM000012", "工装调拨");
        c.addMapValue("EVT_EAM000013", "备件调拨");
        c.addMapValue("EVT_EAM000014", "工装报废");
        c.addMapValue("EVT_EAM000015", "备件报废");
        c.addMapValue("EVT_EAM000016", "设备报废");
        c.addMapValue("EVT_EAM000017", "ECN变更");
        c.addMapValue("EVT_EAM000018", "设备日点检");
        c.addMapValue("EVT_EAM000019", "设备保养");
        c.addMapValue("EVT_EAM000020", "工装日点检");
        c.addMapValue("EVT_EAM000021", "工装保养");
        c.addMapValue("EVT_EAM000022", "备件点检");
        c.addMapValue("EVT_EAM000023", "备件保养");
        c.addMapValue("EVT_EAM000024", "维修指派");
        c.addMapValue("EVT_EAM000025", "维修转派");
        c.addMapValue("EVT_EAM000026", "维修接收");
        c.addMapValue("EVT_EAM000027", "开始维修");
        c.addMapValue("EVT_EAM000028", "维修待评分");
        c.addMapValue("EVT_EAM000029", "工装上线");
        c.addMapValue("EVT_EAM000030", "工装下线");
        c.addMapValue("EVT_EAM000031", "备件上线");
        c.addMapValue("EVT_EAM000032", "备件下线");
        c.addMapValue("EVT_EAM000033", "工装归还");
        c.addMapValue("EVT_EAM000034", "备件归还");
        c.addMapValue("EVT_EAM000035", "EAM入库送检");
        c.addMapValue("EVT_EAM000036", "EAM领用前送检");
        c.addMapValue("EVT_EAM000037", "设备小时点检");
        c.addMapValue("EVT_EAM000038", "设备盘点");
        c.addMapValue("EVT_EAM000039", "工装盘点");
        c.addMapValue("EVT_EAM000040", "备件盘点");

        // QCS
        c.addMapValue("EVT_QCS000001", "在库物料送检");
        c.addMapValue("EVT_QCS000002", "超期物料送检");
        c.addMapValue("EVT_QCS000003", "全局红牌启用");
        c.addMapValue("EVT_QCS000004", "全局红牌解除");
        c.addMapValue("EVT_QCS000005", "局部红牌启用");
        c.addMapValue("EVT_QCS000006", "局部红牌解除");
        c.addMapValue("EVT_QCS000007", "全局红牌放行生效");
        c.addMapValue("EVT_QCS000008", "全局红牌放行失效");
        c.addMapValue("EVT_QCS000009", "局部红牌放行生效");
        c.addMapValue("EVT_QCS000010", "局部红牌放行失效");
        c.addMapValue("EVT_QCS000010", "局部红牌放行失效");
        c.addMapValue("EVT_QCS000010", "局部红牌放行失效");
        c.addMapValue("EVT_QCS000011", "延长保质期申请");
        c.addMapValue("EVT_QCS000012", "检验单分拆");
        c.addMapValue("EVT_QCS000013", "MRB评审单分拆");
        c.addMapValue("EVT_QCS000014", "来料检验审核");
        c.addMapValue("EVT_QCS000015", "来料检验MRB审核");
        c.addMapValue("EVT_QCS000016", "超期复检审核");
        c.addMapValue("EVT_QCS000017", "在库检验审核");
        c.addMapValue("EVT_QCS000018", "首件检验审核");
        c.addMapValue("EVT_QCS000019", "首件检验确认");
        c.addMapValue("EVT_QCS000020", "末件检验审核");
        c.addMapValue("EVT_QCS000021", "制程巡检审核");
        c.addMapValue("EVT_QCS000022", "制程巡检确认");
        c.addMapValue("EVT_QCS000023", "最终检验审核");
        c.addMapValue("EVT_QCS000024", "最终检验MRB审核");
        c.addMapValue("EVT_QCS000025", "出货检验审核");
        c.addMapValue("EVT_QCS000026", "出货检验MRB审核");
        c.addMapValue("EVT_QCS000027", "上料检验审核");
        c.addMapValue("EVT_QCS000028", "退料检验审核");
        c.addMapValue("EVT_QCS000029", "出库检验审核");
        c.addMapValue("EVT_QCS000030", "工序过程检验审核");
        c.addMapValue("EVT_QCS000031", "工序过程检验MRB审核");
        c.addMapValue("EVT_QCS000032", "超期复检MRB审核");
        c.addMapValue("EVT_QCS000033", "在库检验MRB审核");
        c.addMapValue("EVT_QCS000034", "生产入库检验审核");
        c.addMapValue("EVT_QCS000035", "生产入库检验MRB审核");
        //采购单接单 采购单拒绝接单 采购单确认 采购单撤销 发货单审核 发货单退单 发货单确认收货 预约单审核 预约单退单 发货完成
        c.addMapValue("EVT_SUP000001", "采购单接单");
        c.addMapValue("EVT_SUP000002", "采购单拒绝接单");
        c.addMapValue("EVT_SUP000003", "采购单确认");
        c.addMapValue("EVT_SUP000004", "采购单撤销");
        c.addMapValue("EVT_SUP000005", "发货单审核");
        c.addMapValue("EVT_SUP000006", "发货单退单");
        c.addMapValue("EVT_SUP000007", "发货单确认收货");
        c.addMapValue("EVT_SUP000008", "预约单审核");
        c.addMapValue("EVT_SUP000009", "预约单退单");
        c.addMapValue("EVT_SUP000010", "发货完成");
        //形态转换  盛具借出  盛具归还  工单委外发料  工单委外收料  工序委外发料  工序委外退料  工序委外收料确认  工序委外退料冲销  盛具转运  盛具转出  盛具转入  盛具入库  盛具报废  拆卸出  拆卸入  派工确认  派工调整  派工分拆入  派工分拆出  新增工序委外单  差缺确认
        c.addMapValue("EVT_MAS0001", "形态转换");
        c.addMapValue("EVT_MAS0004", "盛具借出");
        c.addMapValue("EVT_MAS0005", "盛具归还");
        c.addMapValue("EVT_MAS0006", "工单委外发料");
        c.addMapValue("EVT_MAS0007", "工单委外收料");
        c.addMapValue("EVT_MAS0008", "工序委外发料");
        c.addMapValue("EVT_MAS0009", "工序委外退料");
        c.addMapValue("EVT_MAS0010", "工序委外收料确认");
        c.addMapValue("EVT_MAS0011", "工序委外退料冲销");
        c.addMapValue("EVT_MAS0012", "盛具转运");
        c.addMapValue("EVT_MAS0013", "盛具转出");
        c.addMapValue("EVT_MAS0014", "盛具转入");
        c.addMapValue("EVT_MAS0015", "盛具入库");
        c.addMapValue("EVT_MAS0016", "盛具报废");

        c.addMapValue("EVT_MAS0017", "拆卸出");
        c.addMapValue("EVT_MAS0018", "拆卸入");

        c.addMapValue("EVT_MAS0019", "派工确认");
        c.addMapValue("EVT_MAS0020", "派工调整");
        c.addMapValue("EVT_MAS0021", "派工分拆入");
        c.addMapValue("EVT_MAS0022", "派工分拆出");

        c.addMapValue("EVT_MAS0023", "新增工序委外单");
        c.addMapValue("EVT_MAS0024", "差缺确认");

        // PCB类
        // 原材料上机 原材料下机 工单锁定 工单解锁 原材料接收
        c.addMapValue("EVT_PCB00008", "原材料上机");
        c.addMapValue("EVT_PCB00009", "原材料下机");
        c.addMapValue("EVT_PCB00012", "工单锁定");
        c.addMapValue("EVT_PCB00013", "工单解锁");
        c.addMapValue("EVT_PCB00014", "原材料接收");
    });

    ColumnDesc EVT_DATE = new ColumnDesc("日期", ColumnDescDef.DATE);

    ColumnDesc EVT_BY = new ColumnDesc("用户编码", ColumnDescDef.CODE);

    ColumnDesc BSLOG_DATA = new ColumnDesc("数据", ColumnDescDef.MEMO);

    ColumnDesc LPN_QTY_BF = new ColumnDesc("LPN事件前数量", ColumnDescDef.QTY);

    ColumnDesc EXT_LPN = new ColumnDesc("外层LPN", ColumnDescDef.CODE);

    ColumnDesc DOCLOG_CODE = new ColumnDesc("单据日志编码", ColumnDescDef.CODE);

    ColumnDesc OLD_VALUE_TEXT = new ColumnDesc("旧值内容", ColumnDescDef.STR_MAX);

    ColumnDesc NEW_VALUE_TEXT = new ColumnDesc("新值内容", ColumnDescDef.STR_MAX);

    ColumnDesc DOC_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "出库单");
        column.addMapValue(2, "申请单");
        column.addMapValue(3, "工单");
        column.addMapValue(4, "EAM保养单");
        column.addMapValue(5, "EAM维修单");
        column.addMapValue(6, "SUP采购单");
        column.addMapValue(7, "SUP发货单");
        column.addMapValue(8, "SUP预约单");
        column.addMapValue(9, "检验单");
    });

    ColumnDesc DOCLOG_DATA = new ColumnDesc("数据", ColumnDescDef.MEMO);

    ColumnDesc REF_OBJ_CODE = new ColumnDesc("对象编码", ColumnDescDef.CODE);

    ColumnDesc REF_OBJ_TYPE = new ColumnDesc("对象类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "用户编码");
        column.addMapValue(2, "角色编码");
    });

    ColumnDesc LBELE_CODE = new ColumnDesc("标签元素编码", ColumnDescDef.CODE);

    ColumnDesc LBELE_NAME = new ColumnDesc("标签元素名称", ColumnDescDef.NAME);

    ColumnDesc SCRIPT_STR = new ColumnDesc("脚本", ColumnDescDef.STR_MAX);

    ColumnDesc TABLE_NAME = new ColumnDesc("表名", ColumnDescDef.CODE, column -> {
        column.addMapValue("bs_mo", "工单表");
        column.addMapValue("bs_mo_sched", "工单排程表");
        column.addMapValue("bs_mtrl", "物料信息表");
        column.addMapValue("bs_cust", "客户信息表");
        column.addMapValue("bs_sup", "供应商表");
        column.addMapValue("bs_cust_mtrltf", "客户对照码表");
        column.addMapValue("customize", "自定义");
    });

    ColumnDesc LBELE_FDTYPE = new ColumnDesc("元素类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "字符");
        column.addMapValue(2, "数字");
        column.addMapValue(3, "时间");
    });

    ColumnDesc LBREP_CODE = new ColumnDesc("标签元素转换方案编码", ColumnDescDef.CODE);

    ColumnDesc LBREP_NAME = new ColumnDesc("标签元素转换方案名称", ColumnDescDef.NAME);

    ColumnDesc REP_ORD = new ColumnDesc("替换顺序类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "无");
        column.addMapValue(1, "左起");
        column.addMapValue(2, "右起");
    });

    ColumnDesc REP_BPOS = new ColumnDesc("替换起始位置", ColumnDescDef.INT);

    ColumnDesc REP_RAG = new ColumnDesc("替换范围", ColumnDescDef.INT);

    ColumnDesc ELE_CHAR = new ColumnDesc("元素字符", ColumnDescDef.CODE);

    ColumnDesc REP_ELE_CHAR = new ColumnDesc("替换字符", ColumnDescDef.CODE);

    ColumnDesc LBRULE_CODE = new ColumnDesc("标签规则编码", ColumnDescDef.CODE);

    ColumnDesc LBRULE_NAME = new ColumnDesc("标签规则名称", ColumnDescDef.NAME);

    ColumnDesc FIXED_LENGTH = new ColumnDesc("固定长度", ColumnDescDef.INT);

    ColumnDesc LBRULE_RANGE = new ColumnDesc("使用范围", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "通用");
        column.addMapValue(1, "产品批次");
    });

    ColumnDesc LBTYPE_NAME = new ColumnDesc("生产标签类型名称", ColumnDescDef.NAME);

    ColumnDesc LBTYPE_SPCL_CODE = new ColumnDesc("特殊标签类型编码", ColumnDescDef.CODE);

    ColumnDesc LB_CRT_TYPE = new ColumnDesc("生成方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "自动实时算号");
        column.addMapValue(2, "号码池分配");
        column.addMapValue(3, "实物采集");
    });

    ColumnDesc OLBRULE_CODE = new ColumnDesc("实物标签校验规则编码", ColumnDescDef.CODE);

    // 标签标准容量
    ColumnDesc LB_STDQTY = new ColumnDesc("标签标准容量", ColumnDescDef.QTY);

    ColumnDesc OLBRULE_NAME = new ColumnDesc("实物标签校验规则名称", ColumnDescDef.NAME);

    ColumnDesc CHK_PREF_CHAR = new ColumnDesc("校验前缀字符", ColumnDescDef.CODE);

    ColumnDesc CHK_SUFF_CHAR = new ColumnDesc("校验后缀字符", ColumnDescDef.CODE);

    ColumnDesc CHK_CHAR_LEN = new ColumnDesc("校验字符长度", ColumnDescDef.INT);

    ColumnDesc CUT_ORD = new ColumnDesc("截取顺序类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "无");
        column.addMapValue(1, "左起");
        column.addMapValue(2, "右起");
    });

    ColumnDesc CUT_BPOS = new ColumnDesc("截取起始位置", ColumnDescDef.INT);

    ColumnDesc CUT_RAG = new ColumnDesc("截取个数", ColumnDescDef.INT);

    ColumnDesc CUT_STD_VALUE = new ColumnDesc("截取标准值", ColumnDescDef.REMARK);

    ColumnDesc REGEX = new ColumnDesc("正则表达式", ColumnDescDef.STR_MAX);

    ColumnDesc LBPOOL_CODE = new ColumnDesc("号码池编码", ColumnDescDef.CODE);

    ColumnDesc LBPOOL_NAME = new ColumnDesc("号码池名称", ColumnDescDef.NAME);

    ColumnDesc LBPOOL_CNT = new ColumnDesc("标签个数", ColumnDescDef.INT);

    ColumnDesc ASSIGNED_CNT = new ColumnDesc("已分配个数", ColumnDescDef.INT);

    ColumnDesc UNASSIGNED_CNT = new ColumnDesc("未分配个数", ColumnDescDef.INT);

    ColumnDesc IS_ASSIGNED_CMP = new ColumnDesc("已分配完毕", ColumnDescDef.BOOL);

    ColumnDesc LB_CODE = new ColumnDesc("标签编码", ColumnDescDef.CODE);

    ColumnDesc IS_ASSIGNED = new ColumnDesc("已分配", ColumnDescDef.BOOL);

    ColumnDesc ASSIGNED_USER = new ColumnDesc("分配人编码", ColumnDescDef.CODE);

    ColumnDesc ASSIGNED_DATE = new ColumnDesc("分配时间", ColumnDescDef.DATE);

    ColumnDesc MAC_START = new ColumnDesc("MAC起始地址", ColumnDescDef.CODE);

    ColumnDesc MAC_END = new ColumnDesc("MAC结束地址", ColumnDescDef.CODE);

    ColumnDesc SUB_SEQ = new ColumnDesc("子序号", ColumnDescDef.INT);

    ColumnDesc SUB_LBTYPE_CODE = new ColumnDesc("附属生产标签类型编码", ColumnDescDef.CODE);

    ColumnDesc SUB_LBRULE_CODE = new ColumnDesc("附属标签规则编码", ColumnDescDef.CODE);

    ColumnDesc LB_CNT = new ColumnDesc("标签个数", ColumnDescDef.INT);

    ColumnDesc CHK_WP_CODE = new ColumnDesc("校验工序编码", ColumnDescDef.CODE);

    ColumnDesc IS_CHK_OOTIME = new ColumnDesc("校验一次性使用", ColumnDescDef.BOOL);

    ColumnDesc IS_INSIDE_LB = new ColumnDesc("系统内部标签", ColumnDescDef.BOOL);

    ColumnDesc IS_CHK_TFCMP = new ColumnDesc("校验工艺完工", ColumnDescDef.BOOL);

    ColumnDesc LBCRE_TYPE = new ColumnDesc("生产使用类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "初始生产标签");
        column.addMapValue(1, "过程转换标签");
        column.addMapValue(2, "过程原标签");
        column.addMapValue(10, "未定义");
    });

    ColumnDesc PRE_LBTYPE_CODE = new ColumnDesc("转换前生产标签类型编码", ColumnDescDef.CODE);

    ColumnDesc LBTF_TYPE = new ColumnDesc("转换方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "一转一");
        column.addMapValue(2, "多转一");
        column.addMapValue(3, "一转多");
        column.addMapValue(4, "多转多");
    });

    ColumnDesc WRULE_CODE = new ColumnDesc("局胜制编码", ColumnDescDef.CODE);

    ColumnDesc WRULE_NAME = new ColumnDesc("局胜制名称", ColumnDescDef.NAME);

    ColumnDesc MAX_GAME_CNT = new ColumnDesc("最大局数", ColumnDescDef.INT);

    ColumnDesc WRULE_STD = new ColumnDesc("胜局标准", ColumnDescDef.CODE);

    ColumnDesc TP_CODE = new ColumnDesc("工艺路线编码", ColumnDescDef.CODE);

    ColumnDesc TP_NAME = new ColumnDesc("工艺路线名称", ColumnDescDef.NAME);

    ColumnDesc TPSTRU_INFO = new ColumnDesc("路线图信息", ColumnDescDef.MEMO);

    ColumnDesc TP_SEQ = new ColumnDesc("工艺节点序号", ColumnDescDef.INT);

    ColumnDesc PRE_TP_SEQ = new ColumnDesc("前工艺节点序号", ColumnDescDef.INT);

    ColumnDesc PRE_WP_CODE = new ColumnDesc("前工序编码", ColumnDescDef.CODE);

    ColumnDesc IS_PRE_PASS = new ColumnDesc("前工序合格", ColumnDescDef.BOOL);

    ColumnDesc PRE_TP_CLCT_SEQ = new ColumnDesc("前工艺采集节点序号", ColumnDescDef.INT);

    ColumnDesc PRE_CLCT_WP_CODE = new ColumnDesc("前采集工序编码", ColumnDescDef.CODE);

    ColumnDesc IS_PRE_CLCT_PASS = new ColumnDesc("前采集工序合格", ColumnDescDef.BOOL);

    ColumnDesc TPSTRU_ID = new ColumnDesc("工艺结构代码", ColumnDescDef.CODE);

    ColumnDesc IS_BAT_EXEC = new ColumnDesc("标签组批量操作", ColumnDescDef.BOOL);

    ColumnDesc IS_REX_BAT = new ColumnDesc("解除标签组关系", ColumnDescDef.BOOL);

    ColumnDesc IS_RETEST = new ColumnDesc("可复测", ColumnDescDef.BOOL);

    ColumnDesc IS_RND_WP_TYPE = new ColumnDesc("抽测工序", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "取上层控制参数");
        column.addMapValue(1, "否");
        column.addMapValue(2, "是");
    });

    ColumnDesc RND_WP_TYPE = new ColumnDesc("抽测管控方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "自由随机");
        column.addMapValue(1, "均匀抽测比例");
        column.addMapValue(2, "整体抽测比例");
        column.addMapValue(100, "未定义");
    });

    ColumnDesc RND_WP_NU = new ColumnDesc("抽测比例分子", ColumnDescDef.INT);

    ColumnDesc RND_WP_DE = new ColumnDesc("抽测比例分母", ColumnDescDef.INT);

    ColumnDesc RND_CTL_TYPE = new ColumnDesc("抽测出现不良时管控模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "不管控");
        column.addMapValue(1, "同批次的标签全部标识红牌");
    });

    ColumnDesc IS_AUTO_RP = new ColumnDesc("自动维修", ColumnDescDef.BOOL);

    ColumnDesc IS_AUTO_SCRAP = new ColumnDesc("不良自动报废", ColumnDescDef.BOOL);

    ColumnDesc RP_SCRAP_TIMES = new ColumnDesc("达到维修报废次数", ColumnDescDef.INT);

    ColumnDesc BAT_QC_RND_TYPE = new ColumnDesc("批次检验且为抽测工序管控方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "按标签管控");
        column.addMapValue(2, "同批次且抽测工序完成");
    });

    ColumnDesc REWORK_TP_CODE = new ColumnDesc("维修子工艺编码", ColumnDescDef.CODE);

    ColumnDesc REWORK_TP_NAME = new ColumnDesc("维修子工艺名称", ColumnDescDef.CODE);

    ColumnDesc PAR_WP_GRP = new ColumnDesc("工序组号", ColumnDescDef.CODE);

    ColumnDesc PAR_WP_GRP_TYPE = new ColumnDesc("工序组管控类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "组内工序无顺序要求但需全部流转");
        column.addMapValue(2, "组内工序任意流转一个即可");
    });

    ColumnDesc PROD_WPPARM_CODE = new ColumnDesc("产品工序参数编码", ColumnDescDef.CODE);

	public final static ColumnDesc LBWP_MAX_DPART = new ColumnDesc("同工序内最大操作时间（分钟）", ColumnDescDef.QTY);

	public final static ColumnDesc LBWP_MIN_DPART = new ColumnDesc("同工序内最小操作时间（分钟）", ColumnDescDef.QTY);

	public final static ColumnDesc AFTER_WP_CODE = new ColumnDesc("后工序编码", ColumnDescDef.CODE);

	public final static ColumnDesc LB_MAX_DPART = new ColumnDesc("后工序最大间隔时间（分钟）", ColumnDescDef.QTY);

	public final static ColumnDesc LB_MAX_EW_DPART = new ColumnDesc("后工序最大间隔预警时间（分钟）", ColumnDescDef.QTY);

	public final static ColumnDesc LB_MIN_DPART = new ColumnDesc("后工序最小间隔时间（分钟）", ColumnDescDef.QTY);

	public final static ColumnDesc LB_MIN_EW_DPART = new ColumnDesc("后工序最小间隔预警时间（分钟）", ColumnDescDef.QTY);

	public final static ColumnDesc IS_MAIN_MMD = new ColumnDesc("主工装", ColumnDescDef.BOOL);

	public final static ColumnDesc MAIN_MMD_CODE = new ColumnDesc("主型号编码", ColumnDescDef.CODE);

	public final static ColumnDesc PROD_DOSAGE = new ColumnDesc("产品基数", ColumnDescDef.QTY);

	public final static ColumnDesc MTRL_VER = new ColumnDesc("物料版本", ColumnDescDef.CODE);

	public final static ColumnDesc MTRL_LAYER = new ColumnDesc("物料层别", ColumnDescDef.CODE);

	public final static ColumnDesc AUTO_MP = new ColumnDesc("自动备料", ColumnDescDef.BOOL);

	public final static ColumnDesc AUTO_LD = new ColumnDesc("自动上料", ColumnDescDef.BOOL);

	public final static ColumnDesc ASSY_SEQ = new ColumnDesc("装配序号", ColumnDescDef.INT);

	public final static ColumnDesc CAL_DATE = new ColumnDesc("日期", ColumnDescDef.DATE);

	public final static ColumnDesc CAL_DTYPE = new ColumnDesc("日期类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "工作日");
		column.addMapValue(2, "休息日");
	});

	public final static ColumnDesc WORKOT_CODE = new ColumnDesc("加班编码", ColumnDescDef.CODE);

	public final static ColumnDesc OT_OBJ_TYPE = new ColumnDesc("加班对象类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "车间");
		column.addMapValue(2, "产线");
		column.addMapValue(3, "工位");
		column.addMapValue(4, "仓库");
	});

	public final static ColumnDesc OT_OBJ_CODE = new ColumnDesc("对象编码", ColumnDescDef.CODE);

	public final static ColumnDesc OT_DATE = new ColumnDesc("日期", ColumnDescDef.DATE);

	public final static ColumnDesc OT_CASE = new ColumnDesc("加班原因", ColumnDescDef.REMARK);

	public final static ColumnDesc OT_AUDIT_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "制单中");
		column.addMapValue(1, "已提交");
		column.addMapValue(2, "已审核");
	});

	public final static ColumnDesc OT_SRC_TYPE = new ColumnDesc("数据来源", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "手动");
		column.addMapValue(2, "第三方");
	});

	public final static ColumnDesc POST_BY = new ColumnDesc("提交人", ColumnDescDef.CODE);

	public final static ColumnDesc POST_BY_NAME = new ColumnDesc("提交人名称", ColumnDescDef.CODE);

	public final static ColumnDesc POST_DATE = new ColumnDesc("提交时间", ColumnDescDef.DATE);

	public final static ColumnDesc AUDIT_BY = new ColumnDesc("审核人", ColumnDescDef.CODE);

	public final static ColumnDesc AUDIT_BY_NAME = new ColumnDesc("审核人名称", ColumnDescDef.CODE);

	public final static ColumnDesc AUDIT_DATE = new ColumnDesc("审核时间", ColumnDescDef.DATE);

	public final static ColumnDesc OT_BTIME = new ColumnDesc("开始时间", ColumnDescDef.CODE);

	public final static ColumnDesc OT_ETIME = new ColumnDesc("结束时间", ColumnDescDef.CODE);

	public final static ColumnDesc WORKLV_CODE = new ColumnDesc("非生产计划编码", ColumnDescDef.CODE);

	public final static ColumnDesc LV_OBJ_TYPE = new ColumnDesc("对象类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "车间");
		column.addMapValue(2, "产线");
		column.addMapValue(3, "工位");
		column.addMapValue(4, "仓库");
	});

	public final static ColumnDesc LV_OBJ_CODE = new ColumnDesc("对象编码", ColumnDescDef.CODE);

	public final static ColumnDesc LV_DATE = new ColumnDesc("开始日期", ColumnDescDef.DATE);

	public final static ColumnDesc LV_EDATE = new ColumnDesc("结束日期", ColumnDescDef.DATE);

	public final static ColumnDesc LV_CASE = new ColumnDesc("非生产原因", ColumnDescDef.REMARK);

	public final static ColumnDesc WORKLV_TYPE = new ColumnDesc("非生产计划类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "其它");
		column.addMapValue(1, "计划停机");
		column.addMapValue(2, "设备保养");
		column.addMapValue(3, "设备维修");
		column.addMapValue(4, "质量问题");
	});

	public final static ColumnDesc LV_AUDIT_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "制单中");
		column.addMapValue(1, "已提交");
		column.addMapValue(2, "已审核");
	});

	public final static ColumnDesc LV_SRC_TYPE = new ColumnDesc("数据来源", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "手动");
		column.addMapValue(2, "第三方");
	});

	public final static ColumnDesc LV_BTIME = new ColumnDesc("开始时间", ColumnDescDef.CODE);

	public final static ColumnDesc LV_ETIME = new ColumnDesc("结束时间", ColumnDescDef.CODE);

	public final static ColumnDesc NG_TYPE_CODE = new ColumnDesc("缺陷类型编码", ColumnDescDef.CODE);

	public final static ColumnDesc NG_TYPE_NAME = new ColumnDesc("缺陷类型名称", ColumnDescDef.NAME);

	public final static ColumnDesc PARANT_NG_TYPE_CODE = new ColumnDesc("上级缺陷类型编码", ColumnDescDef.CODE);

	public final static ColumnDesc NG_ITEM_CODE = new ColumnDesc("缺陷编码", ColumnDescDef.CODE);

	public final static ColumnDesc NG_ITEM_NAME = new ColumnDesc("缺陷名称", ColumnDescDef.NAME);

	public final static ColumnDesc NG_LEVEL = new ColumnDesc("缺陷等级", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "一般");
		column.addMapValue(1, "重大");
		column.addMapValue(2, "致命");
	});

	public final static ColumnDesc NG_ACC_CODE = new ColumnDesc("责任归属编码", ColumnDescDef.CODE);

	public final static ColumnDesc NG_ACC_NAME = new ColumnDesc("责任归属名称", ColumnDescDef.NAME);

	public final static ColumnDesc SPL_PRJ_CODE = new ColumnDesc("检验项目编码", ColumnDescDef.CODE);

	public final static ColumnDesc SPL_PRJ_NAME = new ColumnDesc("检验项目名称", ColumnDescDef.NAME);

	public final static ColumnDesc SPL_PRJ_TYPE = new ColumnDesc("分类", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "物料");
		column.addMapValue(1, "胶水");
		column.addMapValue(10, "其它");
	});

	public final static ColumnDesc SPL_PRJ_CODE_SRC = new ColumnDesc("上级检验项目编码", ColumnDescDef.CODE);

	public final static ColumnDesc SL_NAME = new ColumnDesc("保质期方案名称", ColumnDescDef.NAME);

	public final static ColumnDesc SHELF_LIFE = new ColumnDesc("保质期（天）", ColumnDescDef.INT);

	public final static ColumnDesc MAX_REVIEW_TIMES = new ColumnDesc("最大超期复检次数", ColumnDescDef.INT);

	public final static ColumnDesc SL_TIMES = new ColumnDesc("第几次超期复检", ColumnDescDef.INT);

	public final static ColumnDesc RV_SHELF_LIFE = new ColumnDesc("复检保质期（天）", ColumnDescDef.INT);

	public final static ColumnDesc EXCE_TYPE_CODE = new ColumnDesc("异常类型编码", ColumnDescDef.CODE);

	public final static ColumnDesc EXCE_TYPE_NAME = new ColumnDesc("异常类型名称", ColumnDescDef.NAME);

	public final static ColumnDesc PARENT_EXCE_TYPE_ID = new ColumnDesc("父异常类型编码", ColumnDescDef.CODE);

	public final static ColumnDesc EXCE_CLASS = new ColumnDesc("异常分类", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "物料异常");
		column.addMapValue(2, "品质异常");
		column.addMapValue(3, "工艺异常");
		column.addMapValue(4, "设备异常");
		column.addMapValue(20, "其它异常");
	});

	public final static ColumnDesc QD_TYPE = new ColumnDesc("签到类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "现场签到");
		column.addMapValue(2, "直接签到");
	});

	public final static ColumnDesc EXCE_MTYPE = new ColumnDesc("管理方式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "全局级");
		column.addMapValue(2, "工厂级");
		column.addMapValue(3, "车间级");
		column.addMapValue(4, "产线级");
		column.addMapValue(5, "设备级");
	});

	public final static ColumnDesc EXCE_STATS = new ColumnDesc("管控类型", ColumnDescDef.NAME, column -> {
		column.addMapValue(1, "设备停机");
		column.addMapValue(2, "自动解除");
		column.addMapValue(3, "忽略");
		column.addMapValue(4, "微信公众号通知");
		column.addMapValue(5, "邮件通知");
		column.addMapValue(6, "标签禁止流转");
		column.addMapValue(7, "钉钉通知");
		column.addMapValue(8, "消息通知");
		column.addMapValue(9, "企业微信通知");
	});

	public final static ColumnDesc IS_DEV_RP = new ColumnDesc("创建设备维修单", ColumnDescDef.BOOL);

	public final static ColumnDesc RCV_USER = new ColumnDesc("接收用户编码", ColumnDescDef.CODE);

	public final static ColumnDesc EXCE_LV = new ColumnDesc("层级", ColumnDescDef.INT);

	public final static ColumnDesc QOVER_TIME = new ColumnDesc("签到超时时间（分钟）", ColumnDescDef.QTY);

	public final static ColumnDesc POVER_TIME = new ColumnDesc("处理超时时间（分钟）", ColumnDescDef.QTY);

	public final static ColumnDesc EXCE_CODE = new ColumnDesc("异常编码", ColumnDescDef.CODE);

	public final static ColumnDesc EXCE_NAME_KEY = new ColumnDesc("异常名称KEY", ColumnDescDef.MESSAGE_KEY);

	public final static ColumnDesc EXCE_NAME = new ColumnDesc("异常名称", ColumnDescDef.NAME);

	public final static ColumnDesc EXCE_CLAS = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "固定项");
		column.addMapValue(2, "自定义项");
	});

	public final static ColumnDesc EXCETMP_INC = new ColumnDesc("序号", ColumnDescDef.INT64);

	public final static ColumnDesc TMP_VALUE = new ColumnDesc("异常值", ColumnDescDef.QTY);

	public final static ColumnDesc TMP_QTY1 = new ColumnDesc("数量1", ColumnDescDef.QTY);

	public final static ColumnDesc TMP_QTY2 = new ColumnDesc("数量2", ColumnDescDef.QTY);

	public final static ColumnDesc TMP_DATE1 = new ColumnDesc("时间1", ColumnDescDef.DATE);

	public final static ColumnDesc TMP_DATE2 = new ColumnDesc("时间2", ColumnDescDef.DATE);

	public final static ColumnDesc MPWORK_TYPE_CODE = new ColumnDesc("前加工类型编码", ColumnDescDef.CODE);

	public final static ColumnDesc MPWORK_TYPE_NAME = new ColumnDesc("前加工类型名称", ColumnDescDef.NAME);

	public final static ColumnDesc MPWORK_CODE = new ColumnDesc("前加工编码", ColumnDescDef.CODE);

	public final static ColumnDesc MPWORK_NAME = new ColumnDesc("前加工名称", ColumnDescDef.NAME);

	public final static ColumnDesc MPWORK_DESC = new ColumnDesc("前加工内容", ColumnDescDef.REMARK);

	public final static ColumnDesc IS_REVERSE = new ColumnDesc("可逆", ColumnDescDef.BOOL);

	public final static ColumnDesc COMPLEX_MTRL_CODE = new ColumnDesc("组合物料编码", ColumnDescDef.CODE);

	public final static ColumnDesc BOARD_QTY = new ColumnDesc("组合数量", ColumnDescDef.INT);

	public final static ColumnDesc COMPLEX_PROD_CODE = new ColumnDesc("组合产品编码", ColumnDescDef.CODE);

	public final static ColumnDesc IS_ONLY_PCB = new ColumnDesc("副板无PCB物料", ColumnDescDef.BOOL);

	public final static ColumnDesc SKU_GRP_CODE = new ColumnDesc("SKU组编码", ColumnDescDef.CODE);

	public final static ColumnDesc SKU_GRP_TYPE = new ColumnDesc("SKU组类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "LED");
	});

	public final static ColumnDesc SKU_CODE1 = new ColumnDesc("SKU编码1", ColumnDescDef.CODE);

	public final static ColumnDesc SKU_CODE2 = new ColumnDesc("SKU编码2", ColumnDescDef.CODE);

	public final static ColumnDesc SKU_CODE3 = new ColumnDesc("SKU编码3", ColumnDescDef.CODE);

	public final static ColumnDesc SKU_CODE4 = new ColumnDesc("SKU编码4", ColumnDescDef.CODE);

	//----------------------policy----------------------------------
	public final static ColumnDesc PHASE_PRM_CODE = new ColumnDesc("策略编码", ColumnDescDef.CODE);

	public final static ColumnDesc PRODUCT_CLASS = new ColumnDesc("适用类别", ColumnDescDef.CODE, column -> {
		column.addMapValue("1", "通用类");
		column.addMapValue("2", "SMT类");
		column.addMapValue("3", "非IMS类");
		column.addMapValue("4", "PCB类");
		column.addMapValue("5", "机加类");
	});

	public final static ColumnDesc PHASE_PRM_VALUE = new ColumnDesc("策略值",ColumnDescDef.REMARK);

	public final static ColumnDesc PHASE_PRM_NAME_KEY = new ColumnDesc("策略名称",ColumnDescDef.REMARK);

	public final static ColumnDesc PHASE_PRM_DESC_KEY = new ColumnDesc("策略描述",ColumnDescDef.REMARK);

	public final static ColumnDesc SKU_NAME = new ColumnDesc("SKU名称", ColumnDescDef.NAME);

    ColumnDesc IS_DEFSKU = new ColumnDesc("默认SKU", ColumnDescDef.BOOL);

    ColumnDesc PROD_VER = new ColumnDesc("产品版本", ColumnDescDef.CODE);

    ColumnDesc WP_MRMLPS_CODE = new ColumnDesc("工序人机料编码", ColumnDescDef.CODE);

    //加急编码
    ColumnDesc URGENT_CODE = new ColumnDesc("加急编码", ColumnDescDef.CODE);

    ColumnDesc AGV_RCS_CODE = new ColumnDesc("RCS编码", ColumnDescDef.CODE);

    ColumnDesc AGV_RCS_NAME = new ColumnDesc("RCS名称", ColumnDescDef.NAME);

    ColumnDesc RCS_TYPE = new ColumnDesc("RCS类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "其它");
        column.addMapValue(1, "海康");
        column.addMapValue(2, "灵动");
    });

    ColumnDesc RCS_IP = new ColumnDesc("RCS服务IP", ColumnDescDef.CODE);

    ColumnDesc RCS_PORT = new ColumnDesc("RCS服务端口", ColumnDescDef.INT);

    //RCS基础url
    ColumnDesc RCS_BASE_URL = new ColumnDesc("RCS基础URL", ColumnDescDef.REMARK);

    ColumnDesc AGV_STATUS_PORT = new ColumnDesc("AGV状态端口", ColumnDescDef.INT);

    ColumnDesc IS_SYNCH_BIND = new ColumnDesc("同步绑定关系", ColumnDescDef.BOOL);

    ColumnDesc AGV_MD_NAME = new ColumnDesc("AGV模型名称", ColumnDescDef.NAME);

    ColumnDesc AGV_TYPE = new ColumnDesc("AGV类型", ColumnDescDef.STAT, column -> {
        //值:1:潜伏式AGV;2:CTU;3:叉车
        column.addMapValue(1, "潜伏式AGV");
        column.addMapValue(2, "CTU");
        column.addMapValue(3, "叉车");
    });

    ColumnDesc TASK_TEMPLATE = new ColumnDesc("任务模板", ColumnDescDef.CODE);

    ColumnDesc PRE_SCHED_TIME = new ColumnDesc("预调度时长（秒）", ColumnDescDef.QTY);

    ColumnDesc MAX_WAIT_TIME = new ColumnDesc("最大等待时长（秒）", ColumnDescDef.QTY);

    ColumnDesc IS_CROSS_FLOOR = new ColumnDesc("跨楼层配送", ColumnDescDef.BOOL);

    ColumnDesc IS_CROSS_BUILD = new ColumnDesc("跨楼房配送", ColumnDescDef.BOOL);

    //预调度周期（秒）
    ColumnDesc PRE_SCHED_PERIOD = new ColumnDesc("预调度周期（秒）", ColumnDescDef.QTY);

    ColumnDesc AGV_AREA_CODE = new ColumnDesc("AGV区域编码", ColumnDescDef.CODE);

    ColumnDesc AGV_AREA_NAME = new ColumnDesc("AGV区域名称", ColumnDescDef.NAME);

    ColumnDesc AGV_MAP_CODE = new ColumnDesc("AGV地图编码", ColumnDescDef.CODE);

    ColumnDesc AGV_MAP_NAME = new ColumnDesc("AGV地图名称", ColumnDescDef.NAME);

    ColumnDesc RCS_MAP_ALIAS = new ColumnDesc("RCS地图简称", ColumnDescDef.NAME);

    ColumnDesc BUILDING = new ColumnDesc("楼房", ColumnDescDef.CODE);

    ColumnDesc FLOOR = new ColumnDesc("楼层", ColumnDescDef.INT);

    ColumnDesc SCENE_CODE = new ColumnDesc("场景编码", ColumnDescDef.CODE);

    ColumnDesc SCENE_NAME = new ColumnDesc("场景名称", ColumnDescDef.NAME);

    ColumnDesc LPN_MD_NAME = new ColumnDesc("容器型号名称", ColumnDescDef.NAME);

    ColumnDesc AGV_POINT_CODE = new ColumnDesc("AGV地标编码", ColumnDescDef.CODE);

    ColumnDesc AGV_POINT_NAME = new ColumnDesc("AGV地标名称", ColumnDescDef.NAME);

    ColumnDesc AGV_POINT_TYPE = new ColumnDesc("地标类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "普通点");
        column.addMapValue(1, "空车点");
    });

    ColumnDesc IS_ASSIGN_AGV_TYPE = new ColumnDesc("指定AGV类型", ColumnDescDef.BOOL);

    //地标范围  0:通用1:仓储 2:生产
    ColumnDesc AGV_POINT_RANGE = new ColumnDesc("地标范围", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "通用");
        column.addMapValue(1, "仓储");
        column.addMapValue(2, "生产");
    });

    ColumnDesc AWAIT_POINT_CODE = new ColumnDesc("待命点地标编码", ColumnDescDef.CODE);

    ColumnDesc INOUT_TYPE = new ColumnDesc("上下料属性", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "上料端");
        column.addMapValue(2, "下料端");
    });

    ColumnDesc PACK_LPN = new ColumnDesc("容器LPN", ColumnDescDef.CODE);

    ColumnDesc BIND_WAY = new ColumnDesc("绑定途径", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "手动");
        column.addMapValue(2, "自动");
    });

    ColumnDesc RCS_TASK_CODE = new ColumnDesc("RCS任务编码", ColumnDescDef.CODE);

    ColumnDesc SWHSRC_TYPE = new ColumnDesc("单据来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "其它");
        column.addMapValue(1, "工单");
        column.addMapValue(2, "出库单");
        column.addMapValue(3, "盘点单");
        column.addMapValue(4, "申请单");
        column.addMapValue(5, "调拨单");
    });

    ColumnDesc AGV_QUEUE_INC = new ColumnDesc("AGV队列序号", ColumnDescDef.INT64);

    //起始地标编码
    ColumnDesc BOF_POINT_CODE = new ColumnDesc("起始地标编码", ColumnDescDef.CODE);

    //起始产线编码
    ColumnDesc BOF_PL_CODE = new ColumnDesc("起始产线编码", ColumnDescDef.CODE);

    ColumnDesc BOF_PL_NAME = new ColumnDesc("起始产线名称", ColumnDescDef.NAME);

    ColumnDesc BOF_WP_CODE = new ColumnDesc("起始工序编码", ColumnDescDef.CODE);

    ColumnDesc BOF_WP_NAME = new ColumnDesc("起始工序名称", ColumnDescDef.NAME);

    ColumnDesc BOF_DEV_CODE = new ColumnDesc("起始设备编码", ColumnDescDef.CODE);

    ColumnDesc BOF_DEV_NAME = new ColumnDesc("起始设备名称", ColumnDescDef.NAME);

    ColumnDesc BOF_STORE_CODE = new ColumnDesc("起始仓库编码", ColumnDescDef.CODE);

    ColumnDesc BOF_STORE_NAME = new ColumnDesc("起始仓库名称", ColumnDescDef.NAME);

    ColumnDesc BOF_STORELOC_CODE = new ColumnDesc("起始储位编码", ColumnDescDef.CODE);

    ColumnDesc BOF_SWH_DEV_CODE = new ColumnDesc("起始仓储设备编码", ColumnDescDef.CODE);

    ColumnDesc BOF_SWH_ROADWAY_CODE = new ColumnDesc("起始仓储巷道编码", ColumnDescDef.CODE);

    ColumnDesc BOF_SWH_ROADWAY_NAME = new ColumnDesc("起始仓储巷道名称", ColumnDescDef.NAME);

    ColumnDesc BOF_PICKDESK_CODE = new ColumnDesc("起始拣选台编码", ColumnDescDef.CODE);

    ColumnDesc BOF_PICKDESK_NAME = new ColumnDesc("起始拣选台名称", ColumnDescDef.NAME);

    //终点地标编码
    ColumnDesc EOF_POINT_CODE = new ColumnDesc("终点地标编码", ColumnDescDef.CODE);

    //终点产线编码
    ColumnDesc EOF_PL_CODE = new ColumnDesc("终点产线编码", ColumnDescDef.CODE);

    //终点工序编码
    ColumnDesc EOF_WP_CODE = new ColumnDesc("终点工序编码", ColumnDescDef.CODE);

    //终点设备编码
    ColumnDesc EOF_DEV_CODE = new ColumnDesc("终点设备编码", ColumnDescDef.CODE);

    //终点仓库编码
    ColumnDesc EOF_STORE_CODE = new ColumnDesc("终点仓库编码", ColumnDescDef.CODE);

    //终点储位编码
    ColumnDesc EOF_STORELOC_CODE = new ColumnDesc("终点储位编码", ColumnDescDef.CODE);

    //终点仓储设备编码
    ColumnDesc EOF_SWH_DEV_CODE = new ColumnDesc("终点仓储设备编码", ColumnDescDef.CODE);

    //终点仓储巷道编码
    ColumnDesc EOF_SWH_ROADWAY_CODE = new ColumnDesc("终点仓储巷道编码", ColumnDescDef.CODE);

    //终点拣选台编码
    ColumnDesc EOF_PICKDESK_CODE = new ColumnDesc("终点拣选台编码", ColumnDescDef.CODE);

    //终点区域编码
    ColumnDesc EOF_AREA_CODE = new ColumnDesc("终点区域编码", ColumnDescDef.CODE);

    ColumnDesc SEND_STATUS = new ColumnDesc("请求状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "待请求");
        column.addMapValue(1, "发送成功");
        column.addMapValue(2, "发送失败");
    });

    //请求时间
    ColumnDesc SEND_DATE = new ColumnDesc("请求时间", ColumnDescDef.DATE);

    //仓储执行时间
    ColumnDesc EXEC_DATE = new ColumnDesc("仓储执行时间", ColumnDescDef.DATE);

    ColumnDesc IMS_TYPE = new ColumnDesc("IMS数据处理类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "无处理");
        column.addMapValue(1, "绑定储位");
        column.addMapValue(2, "解除绑定");
        column.addMapValue(3, "首套备料");
        column.addMapValue(4, "测试绑定储位");
        column.addMapValue(5, "测试解除绑定");
        column.addMapValue(6, "低位预警备料");
        column.addMapValue(7, "整工单备料");
        column.addMapValue(8, "异备");
        column.addMapValue(9, "非IMS工单备料");
        column.addMapValue(10, "生产补料申请单");
        column.addMapValue(11, "维修领料申请单");
        column.addMapValue(12, "其它出库单");
        column.addMapValue(13, "生产出库单");
        column.addMapValue(14, "不良品出库单");
        column.addMapValue(15, "供应商退货单");
        column.addMapValue(16, "报废申请单");
        column.addMapValue(17, "自定义出库单");
        column.addMapValue(18, "产品出货单");
        column.addMapValue(19, "返工工单备料");
        column.addMapValue(20, "波次集中拣货");
        column.addMapValue(21, "调拨单");
        column.addMapValue(22, "试产类工单备料");
        column.addMapValue(23, "盘点");
    });

    ColumnDesc IMS_STATUS = new ColumnDesc("IMS数据处理状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "待处理");
        column.addMapValue(1, "正常完成");
        column.addMapValue(2, "处理异常");
    });

    ColumnDesc IMS_RE_MSG = new ColumnDesc("IMS数据处理信息", ColumnDescDef.STR_MAX);

    ColumnDesc IMS_DATE = new ColumnDesc("IMS数据处理时间", ColumnDescDef.DATE);

    ColumnDesc IMS_TIME = new ColumnDesc("IMS数据处理耗时（秒）", ColumnDescDef.QTY);

    ColumnDesc QUEUE_STATUS = new ColumnDesc("队列状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "待发送");
        column.addMapValue(1, "待执行");
        column.addMapValue(2, "待IMS处理");
        column.addMapValue(3, "正常完成");
        column.addMapValue(4, "发送失败");
        column.addMapValue(5, "执行失败");
        column.addMapValue(6, "IMS处理（同步）失败");
        column.addMapValue(7, "IMS处理（异步）失败");
        column.addMapValue(8, "取消执行");
    });

    ColumnDesc RCS_TASK_STATUS = new ColumnDesc("RCS任务状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "创建");
        column.addMapValue(2, "配送中");
        column.addMapValue(3, "配送到达");
        column.addMapValue(4, "取消");
        column.addMapValue(5, "异常");
        column.addMapValue(6, "强制终止");
        column.addMapValue(7, "完成");
    });

    //主容器LPN
    ColumnDesc MAIN_LPN = new ColumnDesc("主容器LPN", ColumnDescDef.CODE);

    ColumnDesc TASK_BOF_TIME = new ColumnDesc("任务开始时间", ColumnDescDef.DATE);

    ColumnDesc TASK_EOF_TIME = new ColumnDesc("任务结束时间", ColumnDescDef.DATE);

    ColumnDesc TASK_CANCEL_TIME = new ColumnDesc("任务取消时间", ColumnDescDef.DATE);

    ColumnDesc CANCEL_BY = new ColumnDesc("取消人", ColumnDescDef.CODE);

    ColumnDesc CANCEL_REASON = new ColumnDesc("取消原因", ColumnDescDef.REMARK);

    ColumnDesc ABORTED_REASON = new ColumnDesc("强制终止原因", ColumnDescDef.REMARK);

    ColumnDesc TASK_TIME_COST = new ColumnDesc("任务耗时（秒）", ColumnDescDef.QTY);

    ColumnDesc RT_ROBOT_CODE = new ColumnDesc("机器人编码", ColumnDescDef.CODE);

    ColumnDesc TRANSPORT_MODE = new ColumnDesc("配送模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "点到点");
        column.addMapValue(2, "点到区");
    });

    ColumnDesc SEQ = new ColumnDesc("序号", ColumnDescDef.INT);

    //站点地标编码
    ColumnDesc SITE_POINT_CODE = new ColumnDesc("站点地标编码", ColumnDescDef.CODE);

    ColumnDesc SITE_POINT_NAME = new ColumnDesc("站点地标名称", ColumnDescDef.NAME);

    ColumnDesc SITE_AREA_CODE = new ColumnDesc("站点区域编码", ColumnDescDef.CODE);

    ColumnDesc SITE_AREA_NAME = new ColumnDesc("站点区域名称", ColumnDescDef.NAME);

    ColumnDesc SITE_ARRIVE_TIME = new ColumnDesc("站点到达时间", ColumnDescDef.DATE);

    ColumnDesc SUB_TASK_STATUS = new ColumnDesc("子任务状态", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "创建");
        column.addMapValue(2, "配送中");
        column.addMapValue(3, "配送到达");
        column.addMapValue(4, "取消");
        column.addMapValue(5, "异常");
        column.addMapValue(6, "强制终止");
        column.addMapValue(7, "已接收");
    });

    ColumnDesc RECEIVE_BY = new ColumnDesc("接收人", ColumnDescDef.CODE);

    ColumnDesc RECEIVE_TIME = new ColumnDesc("接收时间", ColumnDescDef.DATE);

    ColumnDesc SITE_LPN = new ColumnDesc("站点容器LPN", ColumnDescDef.CODE);

    ColumnDesc SITE_PL_CODE = new ColumnDesc("站点产线编码", ColumnDescDef.CODE);

    ColumnDesc SITE_PL_NAME = new ColumnDesc("站点产线名称", ColumnDescDef.NAME);

    ColumnDesc SITE_WP_CODE = new ColumnDesc("站点工序编码", ColumnDescDef.CODE);

    ColumnDesc SITE_WP_NAME = new ColumnDesc("站点工序名称", ColumnDescDef.NAME);

    ColumnDesc SITE_DEV_CODE = new ColumnDesc("站点设备编码", ColumnDescDef.CODE);

    ColumnDesc SITE_DEV_NAME = new ColumnDesc("站点设备名称", ColumnDescDef.NAME);

    ColumnDesc SITE_STORE_CODE = new ColumnDesc("站点仓库编码", ColumnDescDef.CODE);

    ColumnDesc SITE_STORE_NAME = new ColumnDesc("站点仓库名称", ColumnDescDef.NAME);

    ColumnDesc SITE_STORELOC_CODE = new ColumnDesc("站点储位编码", ColumnDescDef.CODE);

    ColumnDesc SITE_STORELOC_NAME = new ColumnDesc("站点储位名称", ColumnDescDef.NAME);

    ColumnDesc SITE_SWH_DEV_CODE = new ColumnDesc("站点仓储设备编码", ColumnDescDef.CODE);

    ColumnDesc SITE_SWH_DEV_NAME = new ColumnDesc("站点仓储设备名称", ColumnDescDef.NAME);

    ColumnDesc SITE_SWH_ROADWAY_CODE = new ColumnDesc("站点仓储巷道编码", ColumnDescDef.CODE);

    ColumnDesc SITE_SWH_ROADWAY_NAME = new ColumnDesc("站点仓储巷道名称", ColumnDescDef.NAME);

    ColumnDesc SITE_PICKDESK_CODE = new ColumnDesc("站点拣选台编码", ColumnDescDef.CODE);

    ColumnDesc SITE_PICKDESK_NAME = new ColumnDesc("站点拣选台名称", ColumnDescDef.NAME);

    ColumnDesc LIFT_TASK_CODE = new ColumnDesc("提升机任务编码", ColumnDescDef.CODE);

    ColumnDesc AGV_LOG_CODE = new ColumnDesc("AGV日志编码", ColumnDescDef.CODE);

    ColumnDesc AGV_API_TYPE = new ColumnDesc("AGV接口类型", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "容器地标绑定");
        column.addMapValue(2, "容器地标解绑");
        column.addMapValue(3, "创建RCS任务");
        column.addMapValue(4, "继续执行任务");
        column.addMapValue(5, "取消任务");
        column.addMapValue(6, "查询任务状态");
        column.addMapValue(7, "查询AGV任务");
        column.addMapValue(8, "任务执行通知");

        column.addMapValue(9, "创建预调度任务");
        column.addMapValue(10, "取放申请放行");

        column.addMapValue(11, "申请提升机资源");
        column.addMapValue(12, "执行提升机任务");
        column.addMapValue(13, "释放提升机资源");

        column.addMapValue(14, "提升机资源到达");
        column.addMapValue(15, "提升机任务完成");

        column.addMapValue(16, "停止机器人");
        column.addMapValue(17, "恢复机器人");
    });

    ColumnDesc INITIATOR_TYPE = new ColumnDesc("发起方类型", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "IMS");
        column.addMapValue(2, "RCS");
    });

    ColumnDesc CALLBACK_METHOD = new ColumnDesc("回调方法名", ColumnDescDef.CODE);

    ColumnDesc LOCAL_DATE = new ColumnDesc("本地时间", ColumnDescDef.DATE);

    ColumnDesc REQUEST_ID = new ColumnDesc("请求代码", ColumnDescDef.CODE);

    ColumnDesc REQUEST_URL = new ColumnDesc("请求URL", ColumnDescDef.REMARK);

    ColumnDesc REQUEST_DATA = new ColumnDesc("请求数据", ColumnDescDef.MEMO);

    ColumnDesc RESPONSE_DATA = new ColumnDesc("响应数据", ColumnDescDef.MEMO);

    ColumnDesc RESP_TIME_COST = new ColumnDesc("响应耗时（毫秒）", ColumnDescDef.QTY);

    ColumnDesc RESP_STATUS = new ColumnDesc("响应状态", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "未响应");
        column.addMapValue(1, "成功");
        column.addMapValue(2, "失败");
    });

    ColumnDesc RESULT_STATUS = new ColumnDesc("结果状态", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "成功");
        column.addMapValue(2, "失败");
    });

    ColumnDesc RESULT_MSG = new ColumnDesc("结果消息", ColumnDescDef.REMARK);

    ColumnDesc IS_BULK = new ColumnDesc("散料", ColumnDescDef.BOOL);

    ColumnDesc LIFT_CODE = new ColumnDesc("提升机编码", ColumnDescDef.CODE);

    ColumnDesc LIFT_NAME = new ColumnDesc("提升机名称", ColumnDescDef.NAME);

    ColumnDesc BOF_FLOOR = new ColumnDesc("起始楼层", ColumnDescDef.INT);

    ColumnDesc EOF_FLOOR = new ColumnDesc("终点楼层", ColumnDescDef.INT);

    ColumnDesc APPLY_RESOURCE_TIME = new ColumnDesc("资源申请时间", ColumnDescDef.DATE);

    ColumnDesc IS_RESOURCE_ARRIVE = new ColumnDesc("资源到达", ColumnDescDef.BOOL);

    ColumnDesc RESOURCE_ARRIVE_TIME = new ColumnDesc("资源到达时间", ColumnDescDef.DATE);

    ColumnDesc EXCUTE_TASK_TIME = new ColumnDesc("任务执行时间", ColumnDescDef.DATE);

    ColumnDesc IS_FINISH_TASK = new ColumnDesc("任务完成", ColumnDescDef.BOOL);

    ColumnDesc FINISH_TASK_TIME = new ColumnDesc("任务完成时间", ColumnDescDef.DATE);

    ColumnDesc IS_RELEASE_RESOURCE = new ColumnDesc("资源释放", ColumnDescDef.BOOL);

    ColumnDesc RELEASE_RESOURCE_TIME = new ColumnDesc("资源释放时间", ColumnDescDef.DATE);

    // 红牌相关
    ColumnDesc RC_CODE = new ColumnDesc("红牌编码", ColumnDescDef.CODE);

    ColumnDesc RC_NAME = new ColumnDesc("红牌名称", ColumnDescDef.NAME);

    ColumnDesc RC_TYPE = new ColumnDesc("红牌类型", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "全局");
        column.addMapValue(1, "局部");
    });

    ColumnDesc RC_STAT = new ColumnDesc("红牌状态", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(0, "制单");
        column.addMapValue(1, "启用");
        column.addMapValue(2, "禁用");
    });

    ColumnDesc DISABLE_USER = new ColumnDesc("启用人", ColumnDescDef.CODE);

    ColumnDesc DISABLE_NAME = new ColumnDesc("启用人名称", ColumnDescDef.CODE);

    ColumnDesc DISABLE_DATE = new ColumnDesc("启用时间", ColumnDescDef.DATE);

    ColumnDesc ENABLE_USER = new ColumnDesc("禁用人", ColumnDescDef.CODE);

    ColumnDesc ENABLE_NAME = new ColumnDesc("禁用人名称", ColumnDescDef.CODE);

    ColumnDesc ENABLE_DATE = new ColumnDesc("禁用时间", ColumnDescDef.DATE);

    ColumnDesc RC_RULE_ITEM = new ColumnDesc("红牌选项", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "供应商");
        column.addMapValue(2, "制造商");
        column.addMapValue(3, "生产批次");
        column.addMapValue(4, "D/C");
        column.addMapValue(5, "LPN");
    });

    ColumnDesc RC_RULE_VALUE = new ColumnDesc("选项值", ColumnDescDef.REMARK);

    ColumnDesc RC_RANGE_ITEM = new ColumnDesc("范围选项", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "客户");
        column.addMapValue(2, "产品");
        column.addMapValue(3, "工单");
        column.addMapValue(4, "工序");
        column.addMapValue(5, "出库单");
    });

    ColumnDesc RC_RANGE_VALUE = new ColumnDesc("选项值", ColumnDescDef.REMARK);

    ColumnDesc LPN_ID = new ColumnDesc("LPN代码", ColumnDescDef.CODE);

    ColumnDesc MN_INC = new ColumnDesc("出库序号", ColumnDescDef.INT64);

    ColumnDesc LPNATTR_TYPE = new ColumnDesc("属性类型", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "客退编码");
        column.addMapValue(2, "打印模板编码");
        column.addMapValue(3, "工单编码");
    });

    ColumnDesc LPNATTR_VALUE = new ColumnDesc("属性值", ColumnDescDef.NAME);

    ColumnDesc SRC_LPN_ID = new ColumnDesc("来源LPN代码", ColumnDescDef.CODE);

    ColumnDesc ORG_LPN_ID = new ColumnDesc("元LPN代码", ColumnDescDef.CODE);

    ColumnDesc PROD_FIXTP_CODE = new ColumnDesc("产品指定编码", ColumnDescDef.CODE);

    ColumnDesc PROD_LAYER = new ColumnDesc("产品层别", ColumnDescDef.CODE);

    ColumnDesc FAULT_TYPE_CODE = new ColumnDesc("故障类型编码", ColumnDescDef.CODE);

    ColumnDesc FAULT_TYPE_NAME = new ColumnDesc("故障类型名称", ColumnDescDef.NAME);

    ColumnDesc FAULT_TYPE_LV = new ColumnDesc("故障等级", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "一级（危急故障）");
        column.addMapValue(2, "二级（严重故障）");
        column.addMapValue(3, "三级（一般故障）");
    });

    ColumnDesc FAULT_ITEM_CODE = new ColumnDesc("故障项目编码", ColumnDescDef.CODE);

    ColumnDesc FAULT_ITEM_DESC = new ColumnDesc("故障描述", ColumnDescDef.STR_MAX);

    ColumnDesc LBTYPE_SPCL_NAME = new ColumnDesc("特殊标签类型名称", ColumnDescDef.NAME);

    ColumnDesc PICKDESK_CODE = new ColumnDesc("拣选台编码", ColumnDescDef.CODE);

    ColumnDesc PICKDESK_NAME = new ColumnDesc("拣选台名称", ColumnDescDef.NAME);

    ColumnDesc PICKDESK_TYPE = new ColumnDesc("拣选台类型", ColumnDescDef.STAT, (column) -> {
        column.addMapValue(1, "单口");
        column.addMapValue(2, "双口");
    });

    ColumnDesc WAIT_IN_POINT_CODE = new ColumnDesc("入料口等待点地标编码", ColumnDescDef.CODE);

    ColumnDesc WAIT_IN_POINT_NAME = new ColumnDesc("入料口等待点地标名称", ColumnDescDef.NAME);

    ColumnDesc WORK_IN_POINT_CODE = new ColumnDesc("入料口作业点地标编码", ColumnDescDef.CODE);

    ColumnDesc WORK_IN_POINT_NAME = new ColumnDesc("入料口作业点地标名称", ColumnDescDef.NAME);

    ColumnDesc WORK_OUT_POINT_CODE = new ColumnDesc("出料口作业点地标编码", ColumnDescDef.CODE);

    ColumnDesc WORK_OUT_POINT_NAME = new ColumnDesc("出料口作业点地标名称", ColumnDescDef.NAME);

    ColumnDesc IS_DOCK_ROLLER = new ColumnDesc("启用滚筒输送线", ColumnDescDef.BOOL);

    ColumnDesc WPLAN_CODE = new ColumnDesc("主计划编码", ColumnDescDef.CODE);

    ColumnDesc MO_TYPE = new ColumnDesc("工单类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "量产");
        column.addMapValue(1, "内部返工");
        column.addMapValue(2, "客退返工");
        column.addMapValue(3, "试产");
    });

    ColumnDesc P_QTY = new ColumnDesc("计划数量", ColumnDescDef.QTY);

    ColumnDesc P_P_QTY = new ColumnDesc("生产进度", ColumnDescDef.QTY);

    ColumnDesc WPLAN_STAT = new ColumnDesc("主计划状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未下达");
        column.addMapValue(1, "已下达");
        column.addMapValue(2, "部分下达");
    });

    ColumnDesc IS_OUTS = new ColumnDesc("外协", ColumnDescDef.BOOL);

    ColumnDesc DELIVERY_DATE = new ColumnDesc("交货日期", ColumnDescDef.DATE);

    ColumnDesc PROD_SKU_CODE = new ColumnDesc("产出品SKU编码", ColumnDescDef.CODE);

    ColumnDesc PROD_LOTNO = new ColumnDesc("产出品生产批次", ColumnDescDef.CODE);

    ColumnDesc MTRL_LOTNO = new ColumnDesc("物料生产批次", ColumnDescDef.CODE);

    ColumnDesc IS_VM_WPLAN = new ColumnDesc("组合主计划", ColumnDescDef.BOOL);

    ColumnDesc VM_WPLAN_CODE = new ColumnDesc("组合主计划编码", ColumnDescDef.CODE);

    /**
     * 父主计划编码
     */
    public ColumnDesc WPLAN_CODE_PAR = new ColumnDesc("父主计划编码", ColumnDescDef.CODE);

    /**
     * 分拆来源主计划编码
     */
    public ColumnDesc WPLAN_CODE_SRC = new ColumnDesc("分拆来源主计划编码", ColumnDescDef.CODE);

    /**
     * 分拆元主计划编码
     */
    public ColumnDesc WPLAN_CODE_ORG = new ColumnDesc("分拆元主计划编码", ColumnDescDef.CODE);

    /**
     * 来源
     */
    public ColumnDesc WPLAN_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "手动创建");
        column.addMapValue(2, "第三方系统");
    });

    /**
     * 是否已导BOM
     */
    public ColumnDesc HAVE_BOM = new ColumnDesc("已导BOM", ColumnDescDef.BOOL);

    /**
     * 是否已导工序物料
     */
    public ColumnDesc HAVE_WPMTRL = new ColumnDesc("已导工序物料", ColumnDescDef.BOOL);

    /**
     * 净需求数量
     */
    public ColumnDesc NN_QTY = new ColumnDesc("净需求数量", ColumnDescDef.QTY);

    /**
     * 实际需求数量
     */
    public ColumnDesc TN_QTY = new ColumnDesc("实际需求数量", ColumnDescDef.QTY);

    /**
     * 主替料净需求数量
     */
    public ColumnDesc NN_QTY_S = new ColumnDesc("主替料净需求数量", ColumnDescDef.QTY);

    /**
     * 主替料实际需求数量
     */
    public ColumnDesc TN_QTY_S = new ColumnDesc("主替料实际需求数量", ColumnDescDef.QTY);

    /**
     * 第三方行号
     */
    public ColumnDesc THIRD_RWN = new ColumnDesc("第三方行号", ColumnDescDef.CODE);

    /**
     * 物料所属层别
     */
    public ColumnDesc MTRL_BE_LAYER = new ColumnDesc("物料所属层别", ColumnDescDef.CODE);

    /**
     * LED供应商编码
     */
    public ColumnDesc LED_SUP_CODE = new ColumnDesc("LED供应商编码", ColumnDescDef.CODE);

    /**
     * 数量
     */
    public ColumnDesc SKU_MN_QTY = new ColumnDesc("数量", ColumnDescDef.QTY);

    /**
     *强制分配
     */
    public ColumnDesc FORCE_FP = new ColumnDesc("强制分配", ColumnDescDef.BOOL);

    /**
     * 预占
     */
    public ColumnDesc IS_LOCKSTOCK = new ColumnDesc("预占", ColumnDescDef.BOOL);

    /**
     * 预占时间
     */
    public ColumnDesc LOCKSTOCK_DATE = new ColumnDesc("预占时间", ColumnDescDef.DATE);

    /**
     * 预占人
     */
    public ColumnDesc LOCKSTOCK_USER = new ColumnDesc("预占人", ColumnDescDef.CODE);

    /**
     * 齐套状态
     */
    public ColumnDesc MTRLFULL_STAT = new ColumnDesc("齐套状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "齐套");
        column.addMapValue(2, "预齐套");
        column.addMapValue(3, "不齐套");
    });

    /**
     * 齐套分析编码
     */
    public ColumnDesc ANALY_CODE = new ColumnDesc("齐套分析编码", ColumnDescDef.CODE);

    /**
     * 最大齐套数
     */
    public ColumnDesc MTRLFULL_BQTY = new ColumnDesc("最大齐套数", ColumnDescDef.QTY);

    /**
     * 物料分配编码
     */
    public ColumnDesc ALLOC_CODE = new ColumnDesc("物料分配编码", ColumnDescDef.CODE);

    /**
     * PCS数量
     */
    public ColumnDesc PCS_QTY = new ColumnDesc("PCS数量", ColumnDescDef.QTY);

    /**
     * SET数量
     */
    public ColumnDesc SET_QTY = new ColumnDesc("SET数量", ColumnDescDef.QTY);

    /**
     * 加急
     */
    public ColumnDesc IS_URGENT = new ColumnDesc("加急", ColumnDescDef.BOOL);

    /**
     * 完工人
     */
    public ColumnDesc COMPLETE_BY = new ColumnDesc("完工人", ColumnDescDef.CODE);

    /**
     * 完工时间
     */
    public ColumnDesc COMPLETE_DATE = new ColumnDesc("完工时间", ColumnDescDef.DATE);

    /**
     * 初始计划开始时间
     */
    public ColumnDesc INIT_PBDATE = new ColumnDesc("初始计划开始时间", ColumnDescDef.DATE);

    /**
     * 初始计划结束时间
     */
    public ColumnDesc INIT_PEDATE=new ColumnDesc("初始计划结束时间", ColumnDescDef.DATE);

    /**
     * 生产状态
     */
    public ColumnDesc MO_STAT = new ColumnDesc("生产状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "队列");
        column.addMapValue(2, "在产");
        column.addMapValue(3, "清尾");
        column.addMapValue(4, "完工");
        column.addMapValue(5, "停工");
    });

    /**
     * 工单备料状态
     */
    public ColumnDesc MO_MP_STAT = new ColumnDesc("工单备料状态", ColumnDescDef.STAT, column -> {
       column.addMapValue(0, "未备料");
       column.addMapValue(1, "首套备料中");
       column.addMapValue(2, "首套备料完成");
    });

    /**
     * 首套备料开始时间
     */
    public ColumnDesc MO_MP_BDATE = new ColumnDesc("首套备料开始时间", ColumnDescDef.DATE);

    /**
     * 首套备料结束时间
     */
    public ColumnDesc MO_MP_EDATE = new ColumnDesc("首套备料结束时间", ColumnDescDef.DATE);

    /**
     * 首套备料用时
     */
    public ColumnDesc PM_DPART = new ColumnDesc("首套备料用时", ColumnDescDef.QTY);

    /**
     * 物料备料状态
     */
    public ColumnDesc MTRL_MP_STAT = new ColumnDesc("物料备料状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未备料");
        column.addMapValue(1, "备料中");
        column.addMapValue(2, "净需求备料完成");
        column.addMapValue(3, "实际需求备料完成");
    });

    /**
     * 物料超发类型
     */
    public ColumnDesc MO_OMTRL_TYPE = new ColumnDesc("物料超发类型", ColumnDescDef.STAT, column -> {
       column.addMapValue(0, "默认参数控制");
       column.addMapValue(1, "不允许超发");
       column.addMapValue(2, "A材允许超发");
       column.addMapValue(3, "BC材允许超发");
       column.addMapValue(4, "ABC材允许超发");
    });

    /**
     * 关单
     */
    public ColumnDesc IS_OVER = new ColumnDesc("关单", ColumnDescDef.BOOL);

    /**
     * 工单组编码
     */
    public ColumnDesc MO_GRP = new ColumnDesc("工单组编码", ColumnDescDef.CODE);

    /**
     * 工单组类型
     */
    public ColumnDesc MO_GRP_TYPE = new ColumnDesc("工单组类型", ColumnDescDef.STAT, column -> {
       column.addMapValue(0, "未定义");
       column.addMapValue(1, "合并发料");
       column.addMapValue(2, "合并生产");
    });

    /**
     * 程序校验
     */
    public ColumnDesc IS_PROCHK = new ColumnDesc("程序校验", ColumnDescDef.BOOL);

    /**
     * 程序校验人
     */
    public ColumnDesc PROCHK_BY = new ColumnDesc("程序校验人", ColumnDescDef.CODE);

    /**
     * 程序校验时间
     */
    public ColumnDesc PROCHK_DATE = new ColumnDesc("程序校验时间", ColumnDescDef.DATE);

    /**
     * 来源SKU编码
     */
    public ColumnDesc SKU_SRC = new ColumnDesc("来源SKU编码", ColumnDescDef.CODE);

    /**
     * 取消
     */
    public ColumnDesc IS_CANCEL = new ColumnDesc("取消", ColumnDescDef.BOOL);

    /**
     * 取消时间
     */
    public ColumnDesc CANCEL_DATE = new ColumnDesc("取消时间", ColumnDescDef.DATE);

    /**
     * 取消人
     */
    public ColumnDesc CANCEL_USER = new ColumnDesc("取消人", ColumnDescDef.CODE);

    /**
     * 取消原因
     */
    public ColumnDesc CANCEL_CAUSE = new ColumnDesc("取消原因", ColumnDescDef.REMARK);

    /**
     * 出库规则
     */
    public ColumnDesc FL_RULE = new ColumnDesc("出库规则", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "FIFO");
        column.addMapValue(2, "LIFO");
        column.addMapValue(3, "不管控");
    });

    /**
     * 领料模式
     */
    public ColumnDesc RCV_TYPE = new ColumnDesc("领料模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "不启用领料");
        column.addMapValue(1, "领料确认");
        column.addMapValue(2, "领料交易");
    });

    /**
     * 领料状态
     */
    public ColumnDesc RCV_STAT = new ColumnDesc("领料状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未领料");
        column.addMapValue(1, "领料中");
        column.addMapValue(2, "领料完成");
    });

    /**
     * 领料开始时间
     */
    public ColumnDesc RCV_BDATE = new ColumnDesc("领料开始时间", ColumnDescDef.DATE);

    /**
     * 领料完成时间
     */
    public ColumnDesc RCV_EDATE = new ColumnDesc("领料完成时间", ColumnDescDef.DATE);

    /**
     * 需要排位表
     */
    public ColumnDesc INCLUDE_POS = new ColumnDesc("需要排位表", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "不需要排位表");
        column.addMapValue(1, "需要排位表");
    });

    /**
     * 转产锁定
     */
    public ColumnDesc IS_TF_LOCK = new ColumnDesc("转产锁定", ColumnDescDef.BOOL);

    /**
     * 转产锁定时间
     */
    public ColumnDesc TF_LOCK_DATE = new ColumnDesc("转产锁定时间", ColumnDescDef.DATE);

    /**
     * 组合工单
     */
    public ColumnDesc IS_COMPLEX_MO = new ColumnDesc("组合工单", ColumnDescDef.BOOL);

    /**
     * 组合编码
     */
    public ColumnDesc COMPLEX_MO_CODE = new ColumnDesc("组合编码", ColumnDescDef.CODE);

    /**
     * 停过工
     */
    public ColumnDesc HAVE_PAUSED = new ColumnDesc("停过工", ColumnDescDef.BOOL);

    /**
     * 物料处理完毕
     */
    public ColumnDesc IS_MTRLOVER = new ColumnDesc("物料处理完毕", ColumnDescDef.BOOL);

    /**
     * 分拆来源工单编码
     */
    public ColumnDesc MO_CODE_SRC = new ColumnDesc("分拆来源工单编码", ColumnDescDef.CODE);

    /**
     * 初始生产标签类型编码
     */
    public ColumnDesc INIT_LBTYPE_CODE = new ColumnDesc("初始生产标签类型编码", ColumnDescDef.CODE);

    /**
     * 首件检验维度
     */
    public ColumnDesc PSPL_FST_TYPE = new ColumnDesc("首件检验维度", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未定义");
        column.addMapValue(1, "按工序");
        column.addMapValue(2, "按工单");
        column.addMapValue(3, "按班次");
    });

    /**
     * 标签组数量
     */
    public ColumnDesc LB_GROUP_NUM = new ColumnDesc("标签组数量", ColumnDescDef.CODE);

    /**
     * 排程开始时间
     */
    public ColumnDesc BS_GANTT_BDATE = new ColumnDesc("排程开始时间", ColumnDescDef.DATE);

    /**
     * 排程结束时间
     */
    public ColumnDesc BS_GANTT_EDATE = new ColumnDesc("排程结束时间", ColumnDescDef.DATE);

    /**
     * 已导程序
     */
    public ColumnDesc EXISTS_PGM = new ColumnDesc("已导程序", ColumnDescDef.BOOL);

    /**
     * 需求类型
     */
    public ColumnDesc MN_SRC_TYPE = new ColumnDesc("需求类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "单据类");
        column.addMapValue(2, "工单类");
        column.addMapValue(3, "其它");
    });

    /**
     * 出库人
     */
    public ColumnDesc MN_OUT_BY = new ColumnDesc("出库人", ColumnDescDef.CODE);

    /**
     * 出库时间
     */
    public ColumnDesc MN_OUT_DATE = new ColumnDesc("出库时间", ColumnDescDef.DATE);

    /**
     * 出库仓库编码
     */
    public ColumnDesc OUT_STORE_CODE = new ColumnDesc("出库仓库编码", ColumnDescDef.CODE);

    /**
     * 出库仓库名称
     */
    public ColumnDesc OUT_STORE_NAME = new ColumnDesc("出库仓库名称", ColumnDescDef.NAME);

    /**
     * 出库储位编码
     */
    public ColumnDesc OUT_STORELOC_CODE = new ColumnDesc("出库储位编码", ColumnDescDef.CODE);

    /**
     * SKU完成
     */
    public ColumnDesc IS_CMP_SKU = new ColumnDesc("SKU完成", ColumnDescDef.BOOL);

    /**
     * 初始出库数量
     */
    public ColumnDesc LPN_INIT_QTY = new ColumnDesc("初始出库数量", ColumnDescDef.QTY);

    /**
     * 绑定进度
     */
    public ColumnDesc BS_BIND_RATE = new ColumnDesc("绑定进度（%）", ColumnDescDef.QTY);

    /**
     * 应绑位置总数量
     */
    public ColumnDesc BS_ALL_POS_CN = new ColumnDesc("应绑位置总数量", ColumnDescDef.QTY);

    /**
     * 已绑位置总数量
     */
    public ColumnDesc BS_BINDED_POS_CN = new ColumnDesc("已绑位置总数量", ColumnDescDef.QTY);

    /**
     * 待绑位置总数量
     */
    public ColumnDesc BS_UNBIND_POS_CN = new ColumnDesc("待绑位置总数量", ColumnDescDef.QTY);

    /**
     * 应绑供料器总数量
     */
    public ColumnDesc BS_ALL_FEEDER_CN = new ColumnDesc("应绑供料器总数量", ColumnDescDef.QTY);

    /**
     * 已绑供料器总数量
     */
    public ColumnDesc BS_BIND_FEEDERS = new ColumnDesc("已绑供料器总数量", ColumnDescDef.QTY);

    /**
     * 待绑供料器总数量
     */
    public ColumnDesc BS_UNBIND_FEEDERS = new ColumnDesc("待绑供料器总数量", ColumnDescDef.QTY);

    /**
     * 出库状态
     */
    public ColumnDesc LPN_OUT_STAT = new ColumnDesc("出库状态", ColumnDescDef.STAT, column -> {
       column.addMapValue(1, "出库");
       column.addMapValue(2, "已退");
    });

    /**
     * 生产状态
     */
    public ColumnDesc LPN_MP_STAT = new ColumnDesc("生产状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "备料");
        column.addMapValue(2, "上料");
        column.addMapValue(3, "用毕");
        column.addMapValue(4, "待退");
        column.addMapValue(5, "已退");
        column.addMapValue(6, "待转");
        column.addMapValue(7, "已转");
    });

    /**
     * 领料
     */
    public ColumnDesc IS_RCV = new ColumnDesc("领料", ColumnDescDef.BOOL);

    /**
     * 领料人
     */
    public ColumnDesc RCV_BY = new ColumnDesc("领料人", ColumnDescDef.CODE);

    /**
     * 领料时间
     */
    public ColumnDesc RCV_DATE = new ColumnDesc("领料时间", ColumnDescDef.DATE);

    /**
     * 出库已提交队列
     */
    public ColumnDesc IS_WRQUEUE = new ColumnDesc("出库已提交队列", ColumnDescDef.BOOL);

    /**
     * 退料数量
     */
    public ColumnDesc BACK_QTY = new ColumnDesc("退料数量", ColumnDescDef.QTY);

    /**
     * 减少出库总数量
     */
    public ColumnDesc BK_QTY = new ColumnDesc("减少出库总数量", ColumnDescDef.QTY);

    /**
     * 减少出库人
     */
    public ColumnDesc BK_BY = new ColumnDesc("减少出库人", ColumnDescDef.CODE);

    /**
     * 减少出库时间
     */
    public ColumnDesc BK_DATE = new ColumnDesc("减少出库时间", ColumnDescDef.DATE);

    /**
     * 最近减少出库数量
     */
    public ColumnDesc LBK_QTY = new ColumnDesc("最近减少出库数量", ColumnDescDef.QTY);

    /**
     * 减少出库类型
     */
    public ColumnDesc BK_TYPE = new ColumnDesc("减少出库类型", ColumnDescDef.STAT, column -> {
       column.addMapValue(0, "未知");
       column.addMapValue(1, "出库取消");
       column.addMapValue(2, "退料");
       column.addMapValue(3, "在线分拆");
       column.addMapValue(4, "在线LPN合并");
       column.addMapValue(5, "借料");
    });

    /**
     * 入库仓库编码
     */
    public ColumnDesc IN_STORE_CODE = new ColumnDesc("入库仓库编码", ColumnDescDef.CODE);

    /**
     * 入库仓库名称
     */
    public ColumnDesc IN_STORE_NAME = new ColumnDesc("入库仓库名称", ColumnDescDef.NAME);

    /**
     * 生产剩余数量
     */
    public ColumnDesc REMAIN_QTY = new ColumnDesc("生产剩余数量", ColumnDescDef.QTY);

    /**
     * 出库方式
     */
    public ColumnDesc MN_OUT_WAY = new ColumnDesc("出库方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "仓库备料");
        column.addMapValue(2, "产线沿用");
        column.addMapValue(3, "产线借料");
        column.addMapValue(4, "维修领料");
        column.addMapValue(5, "生产补料");
    });

    /**
     * 出库需检验
     */
    public ColumnDesc IS_OUT_QC = new ColumnDesc("出库需检验", ColumnDescDef.BOOL);

    /**
     * 用户原始退料数量
     */
    public ColumnDesc USERRT_INITQTY = new ColumnDesc("用户原始退料数量", ColumnDescDef.QTY);

    /**
     * 超退数量
     */
    public ColumnDesc OVERBK_QTY = new ColumnDesc("超退数量", ColumnDescDef.QTY);

    ColumnDesc IS_BIND = new ColumnDesc("绑定", ColumnDescDef.BOOL);

    ColumnDesc FEEDER_CODE = new ColumnDesc("供料器编码", ColumnDescDef.CODE);

    ColumnDesc BS_FEEDER_SMD_CODE = new ColumnDesc("供料器型号编码", ColumnDescDef.CODE);

    ColumnDesc BIND_BY = new ColumnDesc("绑定人", ColumnDescDef.CODE);

    ColumnDesc BIND_DATE = new ColumnDesc("绑定时间", ColumnDescDef.DATE);

    ColumnDesc UNBIND_BY = new ColumnDesc("解绑人", ColumnDescDef.CODE);

    ColumnDesc UNBIND_DATE = new ColumnDesc("解绑时间", ColumnDescDef.DATE);

    ColumnDesc LD_BY = new ColumnDesc("上料人", ColumnDescDef.CODE);

    ColumnDesc LD_DATE = new ColumnDesc("上料时间", ColumnDescDef.DATE);

    ColumnDesc LLD_QTY = new ColumnDesc("上料时数量", ColumnDescDef.QTY);

    ColumnDesc UD_BY = new ColumnDesc("下料人", ColumnDescDef.CODE);

    ColumnDesc UD_DATE = new ColumnDesc("下料时间", ColumnDescDef.DATE);

    ColumnDesc LUD_QTY = new ColumnDesc("下料时数量", ColumnDescDef.QTY);

    ColumnDesc MN_CODE_T = new ColumnDesc("目的需求编码", ColumnDescDef.CODE);

    ColumnDesc WP_CODE_T = new ColumnDesc("目的工序编码", ColumnDescDef.CODE);

    ColumnDesc PL_CODE_T = new ColumnDesc("目的产线编码", ColumnDescDef.CODE);

    ColumnDesc DEV_CODE_T = new ColumnDesc("目的设备编码", ColumnDescDef.CODE);

    ColumnDesc WU_CODE_T = new ColumnDesc("目的工位编码", ColumnDescDef.CODE);

    ColumnDesc SUB_CODE_T = new ColumnDesc("目的分区", ColumnDescDef.CODE);

    ColumnDesc POS_CODE_T = new ColumnDesc("目的位置", ColumnDescDef.CODE);

    ColumnDesc MP_STAT_T = new ColumnDesc("目的生产状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(2, "上料");
    });

    ColumnDesc IS_AUTO_BIND = new ColumnDesc("共用料自动绑定", ColumnDescDef.BOOL);

    ColumnDesc IS_CHECK_QTY = new ColumnDesc("需要清点", ColumnDescDef.BOOL);

    ColumnDesc CHECK_CAUSE = new ColumnDesc("清点原因", ColumnDescDef.REMARK);

    ColumnDesc IS_ONLINE_CHECK = new ColumnDesc("已在线清点", ColumnDescDef.BOOL);

    ColumnDesc ONLINE_CHECK_BY = new ColumnDesc("在线清点人", ColumnDescDef.CODE);

    ColumnDesc ONLINE_CHECK_DATE = new ColumnDesc("在线清点时间", ColumnDescDef.DATE);

    ColumnDesc TF_CODE = new ColumnDesc("转产编码", ColumnDescDef.CODE);

    ColumnDesc TF_M_STAT = new ColumnDesc("物料转产状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "待退");
        column.addMapValue(2, "暂存");
        column.addMapValue(3, "共用");
        column.addMapValue(4, "待备");
        column.addMapValue(5, "用毕");
    });

    ColumnDesc MO_RULE = new ColumnDesc("工单范围（小时）", ColumnDescDef.QTY);

    ColumnDesc WMS_USEUP_QTY = new ColumnDesc("用毕数量", ColumnDescDef.QTY);

    ColumnDesc LBELE_TYPE = new ColumnDesc("元素大类", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "固定字符");
        column.addMapValue(2, "流水号");
        column.addMapValue(3, "当前时间");
        column.addMapValue(10, "其它元素");
    });

    ColumnDesc FIXELE_VALUE = new ColumnDesc("固定字符", ColumnDescDef.CODE);

    ColumnDesc SNO_LEN = new ColumnDesc("流水号最大位数", ColumnDescDef.INT);

    ColumnDesc SNO_STM = new ColumnDesc("流水号进制", ColumnDescDef.INT);

    ColumnDesc SNO_STM_DELCHAR = new ColumnDesc("进制排除字符", ColumnDescDef.CODE);

    ColumnDesc SNO_FILL_CHAR = new ColumnDesc("凑位填充符", ColumnDescDef.CODE);

    ColumnDesc SNO_SVALUE = new ColumnDesc("起始流水号", ColumnDescDef.CODE);

    ColumnDesc SNO_INTERVAL = new ColumnDesc("流水号间距", ColumnDescDef.INT);

    ColumnDesc DATE_FORMT = new ColumnDesc("时间格式", ColumnDescDef.CODE);

    ColumnDesc DATE_YSTM = new ColumnDesc("年进制", ColumnDescDef.INT);

    ColumnDesc DATE_YSTM_DELCHAR = new ColumnDesc("年进制排除字符", ColumnDescDef.CODE);

    ColumnDesc DATE_MSTM = new ColumnDesc("月进制", ColumnDescDef.INT);

    ColumnDesc DATE_MSTM_DELCHAR = new ColumnDesc("月进制排除字符", ColumnDescDef.CODE);

    ColumnDesc DATE_DSTM = new ColumnDesc("日进制", ColumnDescDef.INT);

    ColumnDesc DATE_DSTM_DELCHAR = new ColumnDesc("日进制排除字符", ColumnDescDef.CODE);

    ColumnDesc DATE_WSTM = new ColumnDesc("周进制", ColumnDescDef.INT);

    ColumnDesc DATE_WSTM_DELCHAR = new ColumnDesc("周进制排除字符", ColumnDescDef.CODE);

    ColumnDesc PREVIEW_VAL = new ColumnDesc("预览值", ColumnDescDef.REMARK);

    ColumnDesc IS_SNO_SEP = new ColumnDesc("独立流水号", ColumnDescDef.BOOL);

    ColumnDesc PRE_SPLIT = new ColumnDesc("前分隔符", ColumnDescDef.CODE);

    ColumnDesc NEXT_SPLIT = new ColumnDesc("后分隔符", ColumnDescDef.CODE);

    ColumnDesc WP_LD_STAT = new ColumnDesc("工序上料状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未上料");
        column.addMapValue(1, "已上料");
        column.addMapValue(2, "部分上料");
        column.addMapValue(10, "无需上料");
    });

    ColumnDesc WP_MTLD_STAT = new ColumnDesc("工序上模治具状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未上模");
        column.addMapValue(1, "已上模");
        column.addMapValue(2, "部分上模");
        column.addMapValue(10, "无需上模");
    });

    ColumnDesc WP_PSTLD_STAT = new ColumnDesc("工序上岗状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未上岗");
        column.addMapValue(1, "已上岗");
        column.addMapValue(2, "部分上岗");
        column.addMapValue(10, "无需上岗");
    });

    ColumnDesc WP_STAT = new ColumnDesc("工序生产状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "队列");
        column.addMapValue(2, "在产");
        column.addMapValue(3, "清尾");
        column.addMapValue(4, "完工");
        column.addMapValue(5, "停工");
    });

    ColumnDesc WP_TBDATE = new ColumnDesc("工序开始时间", ColumnDescDef.DATE);

    ColumnDesc WP_TEDATE = new ColumnDesc("工序结束时间", ColumnDescDef.DATE);

    ColumnDesc WP_TQTY = new ColumnDesc("生产总数量", ColumnDescDef.QTY);

    ColumnDesc WP_PSQTY = new ColumnDesc("合格数量", ColumnDescDef.QTY);

    ColumnDesc WP_FPSQTY = new ColumnDesc("一次合格数量", ColumnDescDef.QTY);

    ColumnDesc WP_NGQTY = new ColumnDesc("不合格数量", ColumnDescDef.QTY);

    ColumnDesc WP_NGQTY_SEQ = new ColumnDesc("连续不合格数量", ColumnDescDef.QTY);

    ColumnDesc WP_SCQTY = new ColumnDesc("报废数量", ColumnDescDef.QTY);

    ColumnDesc WP_RWQTY = new ColumnDesc("返工数量", ColumnDescDef.QTY);

    ColumnDesc WP_MJQTY = new ColumnDesc("误判数量", ColumnDescDef.QTY);

    ColumnDesc WP_FLQTY = new ColumnDesc("流转数量", ColumnDescDef.QTY);

    ColumnDesc WP_CLQTY = new ColumnDesc("回撤数量", ColumnDescDef.QTY);

    ColumnDesc TB_DATE = new ColumnDesc("投产时间", ColumnDescDef.DATE);

    ColumnDesc TB_USER = new ColumnDesc("投产人", ColumnDescDef.CODE);

    ColumnDesc TF_DATE = new ColumnDesc("转产时间", ColumnDescDef.DATE);

    ColumnDesc TF_USER = new ColumnDesc("转产人", ColumnDescDef.CODE);

    ColumnDesc PSPL_FST_RS = new ColumnDesc("首检结果", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "合格");
        column.addMapValue(2, "不合格");
    });

    ColumnDesc PSPL_SHIFT_CODE = new ColumnDesc("首件班次编码", ColumnDescDef.CODE);

    ColumnDesc PSPL_SHIFT_TIME = new ColumnDesc("首件班次时间", ColumnDescDef.CODE);

    ColumnDesc PBDATE = new ColumnDesc("计划开始时间", ColumnDescDef.DATE);

    ColumnDesc PEDATE = new ColumnDesc("计划结束时间", ColumnDescDef.DATE);

    ColumnDesc PERSON_NUM = new ColumnDesc("配置人数", ColumnDescDef.QTY);

    ColumnDesc IS_SLOCK = new ColumnDesc("排产预占", ColumnDescDef.BOOL);

    ColumnDesc SLOCK_USER = new ColumnDesc("预占人", ColumnDescDef.CODE);

    ColumnDesc SLOCK_DATE = new ColumnDesc("预占时间", ColumnDescDef.DATE);

    ColumnDesc IS_RND_WP = new ColumnDesc("标签标准容量", ColumnDescDef.QTY);

    ColumnDesc BS_MO_LB_STDACC_ID = new ColumnDesc("工单附属标签规则代码", ColumnDescDef.CODE);

    ColumnDesc SNO_GRP_MD5 = new ColumnDesc("流水号分组", ColumnDescDef.CODE);

    ColumnDesc SNO_CURVALUE = new ColumnDesc("当前流水号", ColumnDescDef.INT64);

    ColumnDesc REQ_DOC_CODE = new ColumnDesc("申请单编码", ColumnDescDef.CODE);

    ColumnDesc REQ_SYS_CODE = new ColumnDesc("申请系统编码", ColumnDescDef.CODE);

    ColumnDesc JOINED_TYPE = new ColumnDesc("拼板类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "常规");
        column.addMapValue(1, "阴阳板");
        column.addMapValue(2, "套模");
        column.addMapValue(3, "阴阳板+套模");
    });

    ColumnDesc JOINED_MULT = new ColumnDesc("套模倍数", ColumnDescDef.INT);

    ColumnDesc T_QTY_TYPE = new ColumnDesc("计生产数方式",ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "设备生产数");
        column.addMapValue(1, "计算生产数");
        column.addMapValue(2, "计算生产数-正反面");
        column.addMapValue(3, "双轨设备生产数-正反面");
        column.addMapValue(4, "双轨设备生产数-单面");
    });

    ColumnDesc TWOWAY_WHOLE_TYPE = new ColumnDesc("追溯方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "正反面");
        column.addMapValue(1, "单面");
        column.addMapValue(2, "整体");
    });

    ColumnDesc LBSTAT_TYPE = new ColumnDesc("标签过板方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "按大板过站");
        column.addMapValue(2, "按小板过站");
    });

    ColumnDesc BS_MO_TPSTRU_ID = new ColumnDesc("工单工艺结构代码", ColumnDescDef.CODE);

    ColumnDesc INSPECT_LOC_CODE = new ColumnDesc("待检位置编码", ColumnDescDef.CODE);

    ColumnDesc INSPECT_LOC_NAME = new ColumnDesc("待检位置名称", ColumnDescDef.NAME);

    ColumnDesc ANAY_INFO_TYPE = new ColumnDesc("分析类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "计划排程");
        column.addMapValue(2, "流水线工单刷新排程时间");
        column.addMapValue(3, "齐套分析");
        column.addMapValue(4, "需求分配");
        column.addMapValue(5, "离散工单刷新排程时间");
    });

    ColumnDesc ANAY_INFO_STAT = new ColumnDesc("分析状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "进行中");
        column.addMapValue(2, "已完成");
    });

    ColumnDesc ANAY_BY = new ColumnDesc("分析人", ColumnDescDef.CODE);

    ColumnDesc ANAY_BOF_DATE = new ColumnDesc("分析开始时间", ColumnDescDef.DATE);

    ColumnDesc ANAY_EOF_DATE = new ColumnDesc("分析结束时间", ColumnDescDef.DATE);

    ColumnDesc TREE_NODE = new ColumnDesc("节点", ColumnDescDef.CODE);

    ColumnDesc PARENT_TREE_NODE = new ColumnDesc("父节点", ColumnDescDef.CODE);

    ColumnDesc NODE_PATH = new ColumnDesc("节点路径", ColumnDescDef.NAME);

    ColumnDesc NODE_LEVEL = new ColumnDesc("节点深度", ColumnDescDef.INT);

    ColumnDesc SUP_SEQ = new ColumnDesc("子序号", ColumnDescDef.INT);

    ColumnDesc AUDIT_UNCMP_QTY = new ColumnDesc("未完成数量", ColumnDescDef.QTY);

    ColumnDesc AUDIT_CMP_QTY = new ColumnDesc("已完成数量", ColumnDescDef.QTY);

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
		c.addMapValue(1,"全部下线");
		c.addMapValue(2,"共用转新工单，不共用全部下线");
		c.addMapValue(3,"共用转新工单，不共用全部保留给原工单");
		c.addMapValue(4,"全部保留给原工单");
	});

	// 岗位人员转产类型
	ColumnDesc POST_TF_TYPE = new ColumnDesc("岗位人员转产类型", STAT, (c)-> {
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

    /** 单面导入 */
    ColumnDesc ENABLE_ONESIDE_IMP = new ColumnDesc("启用单面导入", ColumnDescDef.BOOL);

    /** 正面板字符串 */
    ColumnDesc TOP_SIDE_STR = new ColumnDesc("正面板字符串", ColumnDescDef.CODE);

    /** 反面板字符串 */
    ColumnDesc BOT_SIDE_STR = new ColumnDesc("反面板字符串", ColumnDescDef.CODE);

    /** 点位只保留几分之一 */
    ColumnDesc LOC_DIV_NUM = new ColumnDesc("点位只保留几分之一", ColumnDescDef.INT);

    /** 设备对照信息 */
    ColumnDesc DEVICE_MAP = new ColumnDesc("设备对照信息", ColumnDescDef.REMARK);

    /** JOB调试 */
    ColumnDesc JOB_DEBUG = new ColumnDesc("JOB-DEBUG", ColumnDescDef.BOOL);

    /** 不导入 X/Y/R */
    ColumnDesc FILTER_XYR = new ColumnDesc("Not Import X/Y/R", ColumnDescDef.BOOL);

    /** 支持主副位置 */
    ColumnDesc SUPPORT_LOCGRP = new ColumnDesc("支持主副位置", ColumnDescDef.BOOL);

    /** 主副位置用量一致 */
    ColumnDesc LOCGRP_DOSAGE_SAME = new ColumnDesc("主副位置用量一致", ColumnDescDef.BOOL);

    /** 修改记录 */
    ColumnDesc MODIFY_RECORD = new ColumnDesc("修改记录", ColumnDescDef.BOOL);

    /** 双侧上料设备 */
    ColumnDesc TWO_SIDE_SL = new ColumnDesc("双侧上料设备", ColumnDescDef.BOOL);

    /** 板面字符串 */
    ColumnDesc BOM_SIDE_STR = new ColumnDesc("板面字符串", ColumnDescDef.CODE);

    /** 是否忽略空点位 */
    ColumnDesc IS_SKIP_NULLLOC = new ColumnDesc("忽略空点位", ColumnDescDef.BOOL);

    /** 设备分区个数 */
    ColumnDesc SUB_COUNT = new ColumnDesc("设备分区个数", ColumnDescDef.INT);

    /** 物料分割符 */
    ColumnDesc MTRL_SPLITTER = new ColumnDesc("物料分割符", ColumnDescDef.CODE);

    /** 物料编码前缀 */
    ColumnDesc MTRL_PREFIX = new ColumnDesc("物料编码前缀", ColumnDescDef.CODE);

    /** 单板程序 */
    ColumnDesc IS_SINGLE_PRO = new ColumnDesc("单板程序", ColumnDescDef.BOOL);

    /** 双供料器位置解析按单数位置为-1模式 */
    ColumnDesc IS_DOUBLE_POS_1 = new ColumnDesc("双供料器位置解析按单数位置为-1模式", ColumnDescDef.BOOL);

    /** 位置补零 */
    ColumnDesc IS_POS_FILLZERO = new ColumnDesc("位置补零", ColumnDescDef.BOOL);

    /** 单供料器（JANETS） */
    ColumnDesc IS_SINGLE_FEED = new ColumnDesc("单供料器（JANETS）", ColumnDescDef.BOOL);

    /** 开始行 */
    ColumnDesc START_ROW = new ColumnDesc("开始行", ColumnDescDef.INT);

    /** 设备编码列 */
    ColumnDesc DEV_CODE_COL = new ColumnDesc("设备编码列", ColumnDescDef.INT);

    /** 位置列 */
    ColumnDesc POS_CODE_COL = new ColumnDesc("位置列", ColumnDescDef.INT);

    /** 物料编码列 */
    ColumnDesc MTRL_CODE_COL = new ColumnDesc("物料编码列", ColumnDescDef.INT);

    /** 用量列 */
    ColumnDesc DOSAGE_COL = new ColumnDesc("用量列", ColumnDescDef.INT);

    /** 点位列 */
    ColumnDesc LOC_COL = new ColumnDesc("点位列", ColumnDescDef.INT);

    /** 点位分隔符 */
    ColumnDesc LOC_SPLIT_COL = new ColumnDesc("点位分隔符", ColumnDescDef.CODE);

    /** 点位范围符 */
    ColumnDesc LOC_RANGE_COL = new ColumnDesc("点位范围符", ColumnDescDef.CODE);

    /** 供料器规格列 */
    ColumnDesc FED_DESC_COL = new ColumnDesc("供料器规格列", ColumnDescDef.INT);

    /** 物料极性列 */
    ColumnDesc POLE_VALUE_COL = new ColumnDesc("物料极性列", ColumnDescDef.INT);

    /** X列 */
    ColumnDesc X_COL = new ColumnDesc("X列", ColumnDescDef.INT);

    /** Y列 */
    ColumnDesc Y_COL = new ColumnDesc("Y列", ColumnDescDef.INT);

    /** R列 */
    ColumnDesc R_COL = new ColumnDesc("R列", ColumnDescDef.INT);

    /** 托盘分区来源于程序 */
    ColumnDesc IS_TRAYSUB_FRM_PRO = new ColumnDesc("托盘分区来源于程序", ColumnDescDef.BOOL);

    /** 工单已设置预转产 */
    ColumnDesc IS_TF_CODE = new ColumnDesc("已设置预转产", ColumnDescDef.BOOL);

    /** 本机参数编码 */
    ColumnDesc LOCAL_PRM_CODE = new ColumnDesc("本机参数编码", ColumnDescDef.CODE);

    /** 本机参数名称 */
    ColumnDesc LOCAL_PRM_NAME = new ColumnDesc("本机参数名称", ColumnDescDef.NAME);

    /** 本机参数内容 */
    ColumnDesc LOCAL_PRM_VALUE = new ColumnDesc("本机参数内容", ColumnDescDef.MEMO);

    /** 目录编码 */
    ColumnDesc DIR_CODE = new ColumnDesc("目录编码", ColumnDescDef.CODE);

    /** 目录名称 */
    ColumnDesc DIR_NAME = new ColumnDesc("目录名称", ColumnDescDef.NAME);

    /** 上级目录编码 */
    ColumnDesc PARENT_DIR_CODE = new ColumnDesc("上级目录编码", ColumnDescDef.CODE);

    /** 上级目录名称 */
    ColumnDesc PARENT_DIR_NAME = new ColumnDesc("上级目录名称", ColumnDescDef.CODE);

    /** 图片编码 */
    ColumnDesc IMG_CODE = new ColumnDesc("图片编码", ColumnDescDef.CODE);

    /** 图片名称 */
    ColumnDesc IMG_NAME = new ColumnDesc("图片名称", ColumnDescDef.NAME);

    /** 序号 */
    ColumnDesc EAMLOG_INC = new ColumnDesc("序号", ColumnDescDef.INT64);

    /** 型号编码 */
    ColumnDesc EAM_MODEL_CODE = new ColumnDesc("型号编码", ColumnDescDef.CODE);

    /** 来源 */
    ColumnDesc EAM_MODE_SRC = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "设备");
        column.addMapValue(2, "工装");
        column.addMapValue(3, "备件");
    });

    /** 数据 */
    ColumnDesc EAMLOG_DATA = new ColumnDesc("数据", ColumnDescDef.MEMO);

    /** 工单工艺工序变更代码 */
    ColumnDesc MO_TPWP_ALTER_ID = new ColumnDesc("工单工艺工序变更代码", ColumnDescDef.CODE);

    /** 变更类型 */
    ColumnDesc ALTER_TYPE = new ColumnDesc("变更类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "新增");
        column.addMapValue(2, "删除");
        column.addMapValue(3, "修改");
    });

    /** 组合物料出库汇总代码 */
    ColumnDesc CMB_MNPOOL_ID = new ColumnDesc("组合物料出库汇总代码", ColumnDescDef.CODE);

    /** 出库总数量 */
    ColumnDesc BL_QTYS = new ColumnDesc("出库总数量", ColumnDescDef.QTY);

    /** 超发数量 */
    ColumnDesc BL_OQTY = new ColumnDesc("超发数量", ColumnDescDef.QTY);

    /** 类型 */
    ColumnDesc MNPOOL_TYPE = new ColumnDesc("类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "工单");
        column.addMapValue(2, "出库单");
        column.addMapValue(3, "其它");
    });

    /** 恒温恒湿箱编码 */
    ColumnDesc MSD_DP_CODE = new ColumnDesc("恒温恒湿箱编码", ColumnDescDef.CODE);

    /** 恒温恒湿箱名称 */
    ColumnDesc MSD_DP_NAME = new ColumnDesc("恒温恒湿箱名称", ColumnDescDef.NAME);

    /** 恒温恒湿箱型号编码 */
    ColumnDesc MSD_DPMD_CODE = new ColumnDesc("恒温恒湿箱型号编码", ColumnDescDef.CODE);

    /** 位置相同 */
    ColumnDesc POS_CODE_FINAL = new ColumnDesc("位置相同", ColumnDescDef.BOOL);

    /** 抛料数量 */
    ColumnDesc LOSS_QTY = new ColumnDesc("抛料数量", ColumnDescDef.QTY);

    /** 转产物料代码 */
    ColumnDesc BS_MO_TF_MTRL_ID = new ColumnDesc("转产物料代码", ColumnDescDef.CODE);

    /** 使用数量 */
    ColumnDesc USED_QTY = new ColumnDesc("使用数量", ColumnDescDef.QTY);

    /** 上料序号 */
    ColumnDesc LD_INC = new ColumnDesc("上料序号", ColumnDescDef.INT64);

    /** 上料状态 */
    ColumnDesc LD_STAT = new ColumnDesc("上料状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "上料");
        column.addMapValue(2, "用毕");
        column.addMapValue(3, "下料");
    });

    /** 起始地标名称 */
    ColumnDesc BOF_POINT_NAME = new ColumnDesc("起始地标名称", ColumnDescDef.CODE);

    /** 终点地标名称 */
    ColumnDesc EOF_POINT_NAME = new ColumnDesc("终点地标名称", ColumnDescDef.CODE);

    /** 起始仓储设备名称 */
    ColumnDesc BOF_SWH_DEV_NAME = new ColumnDesc("起始仓储设备名称", ColumnDescDef.CODE);

    /** 终点仓储设备名称 */
    ColumnDesc EOF_SWH_DEV_NAME = new ColumnDesc("终点仓储设备名称", ColumnDescDef.CODE);

    /** 终点区域名称 */
    ColumnDesc EOF_AREA_NAME = new ColumnDesc("终点区域名称", ColumnDescDef.CODE);

    /** 目的工单供料器自动绑定 */
    ColumnDesc IS_FEEDER_AT_BIND = new ColumnDesc("目的工单供料器自动绑定", ColumnDescDef.BOOL);

    /** 已分析 */
    ColumnDesc IS_USE_ANALYSIS = new ColumnDesc("已分析", ColumnDescDef.BOOL);

    /** 子任务编码 */
    ColumnDesc SUB_TASK_CODE = new ColumnDesc("子任务编码", ColumnDescDef.CODE);

    /** CTU动作类型 */
    ColumnDesc CTU_ACTION_TYPE = new ColumnDesc("CTU动作类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "取料箱");
        column.addMapValue(2, "放料箱");
    });

    /** 同意 */
    ColumnDesc IS_ALLOW = new ColumnDesc("同意", ColumnDescDef.BOOL);

    /** 状态 */
    ColumnDesc CHPL_MTRL_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "正确");
        column.addMapValue(2, "错误");
        column.addMapValue(3, "无匹配记录");
    });

    /** 工单换线标识 */
    ColumnDesc CHPL_STAT = new ColumnDesc("工单换线标识", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "正常");
        column.addMapValue(1, "错误");
    });

    /** 指定工单类型 */
    ColumnDesc FIX_MO_TYPE = new ColumnDesc("指定工单类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "量产");
        column.addMapValue(1, "内部返工");
        column.addMapValue(2, "客退返工");
        column.addMapValue(3, "试产");
        column.addMapValue(100, "全部");
    });

    /** 微调类型 */
    ColumnDesc ADJ_TYPE = new ColumnDesc("微调类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "位置拆分");
        column.addMapValue(2, "位置调整");
        column.addMapValue(3, "删除位置");
        column.addMapValue(4, "删除物料");
        column.addMapValue(5, "增加主料");
        column.addMapValue(6, "增加替代料");
        column.addMapValue(8, "增加点位");
        column.addMapValue(9, "删除点位");
        column.addMapValue(10, "工序物料调整");
        column.addMapValue(11, "极性调整");
        column.addMapValue(12, "SKU调整");
        column.addMapValue(13, "批量删除位置");
        column.addMapValue(14, "批量点位调整");
        column.addMapValue(15, "不管控上料调整");
        column.addMapValue(17, "校验编码调整");
        column.addMapValue(18, "用量调整");
        column.addMapValue(19, "自动备料/上料调整");
    });

    /** 微调前工序编码 */
    ColumnDesc WP_CODE_OLD = new ColumnDesc("微调前工序编码", ColumnDescDef.CODE);

    /** 微调前设备编码 */
    ColumnDesc DEV_CODE_OLD = new ColumnDesc("微调前设备编码", ColumnDescDef.CODE);

    /** 微调后设备编码 */
    ColumnDesc DEV_CODE_NEW = new ColumnDesc("微调后设备编码", ColumnDescDef.CODE);

    /** 微调前分区 */
    ColumnDesc SUB_CODE_OLD = new ColumnDesc("微调前分区", ColumnDescDef.CODE);

    /** 微调后分区 */
    ColumnDesc SUB_CODE_NEW = new ColumnDesc("微调后分区", ColumnDescDef.CODE);

    /** 微调前位置 */
    ColumnDesc POS_CODE_OLD = new ColumnDesc("微调前位置", ColumnDescDef.CODE);

    /** 微调后位置 */
    ColumnDesc POS_CODE_NEW = new ColumnDesc("微调后位置", ColumnDescDef.CODE);

    /** 微调前物料极性 */
    ColumnDesc POLE_VALUE_OLD = new ColumnDesc("微调前极性", ColumnDescDef.CODE);

    /** 微调后物料极性 */
    ColumnDesc POLE_VALUE_NEW = new ColumnDesc("微调后极性", ColumnDescDef.CODE);

    /** 删除物料为主料 */
    ColumnDesc ADJ_IS_MAIN = new ColumnDesc("删除物料为主料", ColumnDescDef.BOOL);

    /** 删除替代料对应的主料编码 */
    ColumnDesc ADJ_MAIN_CODE = new ColumnDesc("删除替代料对应的主料编码", ColumnDescDef.CODE);

    /** 用户确认数量 */
    ColumnDesc ADJ_USER_QTY = new ColumnDesc("用户确认数量", ColumnDescDef.QTY);

    /** 微调前用量 */
    ColumnDesc DOSAGE_OLD = new ColumnDesc("微调前用量", ColumnDescDef.QTY);

    /** 微调前SKU编码 */
    ColumnDesc SKU_CODE_OLD = new ColumnDesc("微调前SKU编码", ColumnDescDef.CODE);

    /** 微调后SKU编码 */
    ColumnDesc SKU_CODE_NEW = new ColumnDesc("微调后SKU编码", ColumnDescDef.CODE);

    /** 微调前校验编码 */
    ColumnDesc VERD_CODE_OLD = new ColumnDesc("微调前校验编码", ColumnDescDef.CODE);

    /** 微调后校验编码 */
    ColumnDesc VERD_CODE_NEW = new ColumnDesc("微调后校验编码", ColumnDescDef.CODE);

    /** 微调原因 */
    ColumnDesc ADJ_CAUSE = new ColumnDesc("微调原因", ColumnDescDef.REMARK);

    /** 审核人 */
    ColumnDesc AUDIT_USER = new ColumnDesc("审核人", ColumnDescDef.CODE);

    /** 微调前点位 */
    ColumnDesc LOC_OLD = new ColumnDesc("微调前点位", ColumnDescDef.MEMO);

    /** 微调后点位 */
    ColumnDesc LOC_NEW = new ColumnDesc("微调后点位", ColumnDescDef.MEMO);

    /** 微调前是否不管控上料 */
    ColumnDesc NCTL_LD_OLD = new ColumnDesc("微调前不管控上料", ColumnDescDef.BOOL);

    /** 微调后是否不管控上料 */
    ColumnDesc NCTL_LD_NEW = new ColumnDesc("微调后不管控上料", ColumnDescDef.BOOL);

    /** 微调前自动上料 */
    ColumnDesc AUTO_LD_OLD = new ColumnDesc("微调前自动上料", ColumnDescDef.BOOL);

    /** 微调后自动上料 */
    ColumnDesc AUTO_LD_NEW = new ColumnDesc("微调后自动上料", ColumnDescDef.BOOL);

    /** 微调前自动备料 */
    ColumnDesc AUTO_MP_OLD = new ColumnDesc("微调前自动备料", ColumnDescDef.BOOL);

    /** 微调后自动备料 */
    ColumnDesc AUTO_MP_NEW = new ColumnDesc("微调后自动备料", ColumnDescDef.BOOL);

    /** IOT 消息编码 */
    ColumnDesc IOT_ID = new ColumnDesc("IOT消息编码", ColumnDescDef.CODE);

    /** IOT 消息类型 */
    ColumnDesc IOT_MSG_TYPE = new ColumnDesc("消息类型", ColumnDescDef.CODE, column -> {
        column.addMapValue("content", "主体消息","#bebebe");
        column.addMapValue("result", "响应消息","#f0ad4e");
        column.addMapValue("command", "命令消息","#5CB85C");
    });

	static ColumnDesc IOT_DATA_SRC       = new ColumnDesc("来源", ColumnDescDef.CODE, col -> {
		col.addMapValue("iot", "设备生产数据");
		col.addMapValue("resuck", "倒推理论数据");
		col.addMapValue("wpresuck", "工序倒推理论数据");
	});

	static ColumnDesc IOTD_STAT          = new ColumnDesc("状态", ColumnDescDef.STAT, col -> {
		col.addMapValue(0, "未使用");
		col.addMapValue(1, "异常");
		col.addMapValue(2, "已使用");
	});

	static ColumnDesc IS_BQTY_FLG        = new ColumnDesc("产能计算标识", ColumnDescDef.BOOL);

	static ColumnDesc ERR_MSG            = new ColumnDesc("异常信息", ColumnDescDef.REMARK);

	static ColumnDesc TRACE_ONE_IS_TOP   = new ColumnDesc("一轨生产正面", ColumnDescDef.BOOL);

	// 生产IoT异常队列
	static ColumnDesc EXCE_DOC_CODE      = new ColumnDesc("异常单编码", ColumnDescDef.CODE);

	static ColumnDesc EXCE_DOC_TYPE      = new ColumnDesc("异常单类型", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "常规异常");
		col.addMapValue(2, "通知信息");
	});

	static ColumnDesc M_QTY              = new ColumnDesc("物料数量", ColumnDescDef.QTY);

	static ColumnDesc EXCE_INFO          = new ColumnDesc("异常信息", ColumnDescDef.STR_MAX);

	// 报表相关
	static ColumnDesc EXCE_COUNT         = new ColumnDesc("异常数量", ColumnDescDef.QTY);

	static ColumnDesc EXCE_QTY           = new ColumnDesc("未处理异常", ColumnDescDef.QTY);

	static ColumnDesc DEAL_QTY           = new ColumnDesc("已处理异常", ColumnDescDef.QTY);

	static ColumnDesc EXCE_DOC_STAT      = new ColumnDesc("异常单状态", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "未处理");
		col.addMapValue(2, "已签到");
		col.addMapValue(3, "预解除");
		col.addMapValue(4, "已解除");
		col.addMapValue(5, "已升级");
	});

	static ColumnDesc EXCE_SRC_CODE      = new ColumnDesc("来源异常单编码", ColumnDescDef.CODE);

	static ColumnDesc EXCE_DOC_USER      = new ColumnDesc("触发人", ColumnDescDef.CODE);

	static ColumnDesc EXCE_DOC_DATE      = new ColumnDesc("触发时间", ColumnDescDef.DATE);

	static ColumnDesc SI_USER            = new ColumnDesc("签到人", ColumnDescDef.CODE);

	static ColumnDesc SI_DATE            = new ColumnDesc("签到时间", ColumnDescDef.DATE);

	static ColumnDesc UG_USER            = new ColumnDesc("升级人", ColumnDescDef.CODE);

	static ColumnDesc UG_DATE            = new ColumnDesc("升级时间", ColumnDescDef.DATE);

	static ColumnDesc PRE_USER           = new ColumnDesc("预解除人", ColumnDescDef.CODE);

	static ColumnDesc PRE_DATE           = new ColumnDesc("预解除时间", ColumnDescDef.DATE);

	static ColumnDesc RETURN_CAUSE       = new ColumnDesc("退回原因", ColumnDescDef.REMARK);

	static ColumnDesc RETURN_DATE        = new ColumnDesc("退回时间", ColumnDescDef.DATE);

	static ColumnDesc CMP_USER           = new ColumnDesc("解除人", ColumnDescDef.CODE);

	static ColumnDesc CMP_DATE           = new ColumnDesc("解除时间", ColumnDescDef.DATE);

	static ColumnDesc CMP_CAUSE          = new ColumnDesc("原因分析", ColumnDescDef.REMARK);

	static ColumnDesc CMP_METHOD         = new ColumnDesc("解除措施", ColumnDescDef.REMARK);

	static ColumnDesc CMP_RESULT         = new ColumnDesc("解除结果", ColumnDescDef.REMARK);

	static ColumnDesc NEXT_NOTICE_DATE   = new ColumnDesc("下次通知时间", ColumnDescDef.DATE);

	static ColumnDesc NOTICE_TIMES       = new ColumnDesc("通知次数", ColumnDescDef.INT);

	static ColumnDesc EXCE_ATT_TYPE      = new ColumnDesc("附件类型", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "异常附件");
		col.addMapValue(2, "解除附件");
	});

	static ColumnDesc EXCE_QUEUE_INC     = new ColumnDesc("序号", ColumnDescDef.INT64);

	static ColumnDesc SRC_HAND_INC       = new ColumnDesc("来源异常序号", ColumnDescDef.INT64);

	static ColumnDesc EXCE_DIST_TYPE     = new ColumnDesc("通知类型", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "消息平台");
		col.addMapValue(2, "邮件");
		col.addMapValue(3, "微信公众号");
		col.addMapValue(4, "钉钉");
		col.addMapValue(5, "企业微信");
	});

	static ColumnDesc EXCE_DIST_STAT     = new ColumnDesc("通知状态", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "触发通知");
		col.addMapValue(2, "升级通知");
		col.addMapValue(3, "超时通知");
		col.addMapValue(4, "退回通知");
	});

	static ColumnDesc EXCE_DIST_REF      = new ColumnDesc("通知账号", ColumnDescDef.CODE);

	static ColumnDesc IS_SEND_CMP        = new ColumnDesc("完成", ColumnDescDef.BOOL);

	static ColumnDesc EXCE_SEND_USER     = new ColumnDesc("发送人", ColumnDescDef.CODE);

	static ColumnDesc EXCE_SEND_DATE     = new ColumnDesc("发送时间", ColumnDescDef.DATE);

	static ColumnDesc SEND_ERR_MSG       = new ColumnDesc("错误信息", ColumnDescDef.STR_MAX);

	static ColumnDesc SEND_TRY_TIMES     = new ColumnDesc("重试次数", ColumnDescDef.INT);

	static ColumnDesc EXCE_MSG_CONTEXT   = new ColumnDesc("消息内容", ColumnDescDef.MEMO);

	// 工作中心相关
	static ColumnDesc WC_CODE            = new ColumnDesc("工作中心编码", ColumnDescDef.CODE);

	static ColumnDesc WC_NAME            = new ColumnDesc("工作中心名称", ColumnDescDef.NAME);

	static ColumnDesc ERP_WC_CODE        = new ColumnDesc("ERP工作中心编码", ColumnDescDef.CODE);

	// 参数
	static ColumnDesc TP_ATTR_CODE       = new ColumnDesc("参数编码", ColumnDescDef.CODE);

	static ColumnDesc TP_ATTR_NAME       = new ColumnDesc("参数名称", ColumnDescDef.NAME);

	static ColumnDesc TP_ATTR_DESC       = new ColumnDesc("参数说明", ColumnDescDef.REMARK);

	static ColumnDesc TP_ATTR_TYPE       = new ColumnDesc("参数类型", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "指定值");
		col.addMapValue(2, "一般值");
	});

	static ColumnDesc TP_ATTR_STD        = new ColumnDesc("参数标准", ColumnDescDef.CODE);

	static ColumnDesc TP_ATTR_REQUIRED   = new ColumnDesc("制程必填", ColumnDescDef.BOOL);

	static ColumnDesc UNIT               = new ColumnDesc("单位", ColumnDescDef.CODE);

	static ColumnDesc DEFAUT_VALUE       = new ColumnDesc("默认值", ColumnDescDef.CODE);

	static ColumnDesc IOTDATA_TABLE      = new ColumnDesc("IOT通用存储表名", ColumnDescDef.CODE);

	static ColumnDesc IOTDATA_COLUMN     = new ColumnDesc("IOT通用存储栏位", ColumnDescDef.CODE);

	static ColumnDesc ATTR_SRC           = new ColumnDesc("参数来源", ColumnDescDef.STAT, col -> {
		col.addMapValue(0, "手动录入");
		col.addMapValue(1, "设备联机");
		col.addMapValue(2, "禁用");
	});

	static ColumnDesc ATTR_MODE          = new ColumnDesc("参数控制模式",
			ColumnDescDef.STAT,
			col -> {
				col.addMapValue(0, "未知");
				col.addMapValue(1, "参数台账");
				col.addMapValue(2, "参数不合格时禁止过站");
				col.addMapValue(3, "参数不合格时触发生产异常");
				col.addMapValue(4,
						"参数不合格时标签不合格过站，且触发生产异常");
			});

	// 工序
	static ColumnDesc WP_KIND            = new ColumnDesc("工序分类",
			ColumnDescDef.STAT,
			col -> {
				col.addMapValue(1, "加工");
				col.addMapValue(2, "热处理");
				col.addMapValue(3, "装配");
			});

	static ColumnDesc WP_DT_TYPE         = new ColumnDesc("加工分类",
			ColumnDescDef.STAT,
			col -> {
				col.addMapValue(1, "下料");
				col.addMapValue(2, "车");
				col.addMapValue(3, "钻");
				col.addMapValue(4, "轧");
				col.addMapValue(5, "镗");
				col.addMapValue(6, "磨");
				col.addMapValue(7, "铣");
				col.addMapValue(8, "锉");
			});

	static ColumnDesc TEAM_CODE          = new ColumnDesc("班组编码", ColumnDescDef.CODE);

	static ColumnDesc DRAW_NO            = new ColumnDesc("图号", ColumnDescDef.CODE);

	static ColumnDesc MAS_MTRL_TYPE      = new ColumnDesc("机加物料类型",
			ColumnDescDef.STAT,
			col -> {
				col.addMapValue(0, "普通物料");
				col.addMapValue(1, "实体容器");
			});

	static ColumnDesc QCTP_CODE          = new ColumnDesc("检验类型编码", ColumnDescDef.CODE);

	static ColumnDesc QCTP_NAME          = new ColumnDesc("检验类型名称", ColumnDescDef.NAME);

	// QC标准
	static ColumnDesc QCTP_CODES         = new ColumnDesc("检验类型编码", ColumnDescDef.REMARK);

	// 通产责任人
	static ColumnDesc PIC_EMP_CODE       = new ColumnDesc("责任人", ColumnDescDef.CODE);

	static ColumnDesc PIC_EMP_NAME       = new ColumnDesc("责任人名称", ColumnDescDef.NAME);

	static ColumnDesc PRO_CODE           = new ColumnDesc("项目编码", ColumnDescDef.CODE);

	static ColumnDesc PRO_NAME           = new ColumnDesc("项目名称", ColumnDescDef.CODE);

	static ColumnDesc PRO_NAME_ALIAS     = new ColumnDesc("项目简称", ColumnDescDef.CODE);

	static ColumnDesc PRO_STAT           = new ColumnDesc("项目状态", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "已开始");
		col.addMapValue(2, "已结束");
	});

	static ColumnDesc END_BY             = new ColumnDesc("结束人", ColumnDescDef.CODE);

	static ColumnDesc END_NAME           = new ColumnDesc("结束人名称", ColumnDescDef.CODE);

	static ColumnDesc START_DATE         = new ColumnDesc("开始时刻", ColumnDescDef.DATE);

	static ColumnDesc END_DATE           = new ColumnDesc("结束时刻", ColumnDescDef.DATE);

	// 生产订单
	static ColumnDesc MO_LEVEL           = new ColumnDesc("优先级", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "A");
		col.addMapValue(2, "B");
		col.addMapValue(3, "C");
		col.addMapValue(4, "D");
		col.addMapValue(5, "F");
	});

	static ColumnDesc USE_JOB            = new ColumnDesc("可派工", ColumnDescDef.BOOL);

	static ColumnDesc MO_JOB_STAT        = new ColumnDesc("派工状态", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "未下达");
		col.addMapValue(2, "作业中");
		col.addMapValue(3, "已完成");
	});

	static ColumnDesc USE_JOB_LB         = new ColumnDesc("指定派工标签", ColumnDescDef.BOOL);

	static ColumnDesc TEAM_NAME          = new ColumnDesc("班组名称", ColumnDescDef.NAME);

	// 班组员工
	static ColumnDesc TEAM_EMP_CODE      = new ColumnDesc("组员编码", ColumnDescDef.CODE);

	static ColumnDesc TEAM_EMP_NAME      = new ColumnDesc("组员名称", ColumnDescDef.NAME);

	static ColumnDesc TEAM_POSITION      = new ColumnDesc("组内职位", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "班长");
		col.addMapValue(2, "副班长");
		col.addMapValue(3, "组员");
	});

	static ColumnDesc PROCESS_NUM        = new ColumnDesc("加工系数", ColumnDescDef.QTY);

	// 消息模板相关
	static ColumnDesc TEMPLATE_CODE      = new ColumnDesc("模板编码", ColumnDescDef.CODE);

	static ColumnDesc TEMPLATE_NAME      = new ColumnDesc("模板名称", ColumnDescDef.NAME);

	static ColumnDesc TEMPLATE_THEME     = new ColumnDesc("模板主题", ColumnDescDef.NAME);

	static ColumnDesc TEMPLATE_CONTEXT   = new ColumnDesc("模板内容", ColumnDescDef.MEMO);

	static ColumnDesc VAR_COMPARE        = new ColumnDesc("变量对照关系", ColumnDescDef.MEMO);

	static ColumnDesc TEMPLATE_TYPE      = new ColumnDesc("模板类型", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "邮件/消息平台");
		col.addMapValue(2, "微信公众号");
		col.addMapValue(3, "钉钉");
		col.addMapValue(4, "企业微信");
	});

	// 生产单
	static ColumnDesc PROD_FIXTP_VER     = new ColumnDesc("产品工艺路线版本", ColumnDescDef.CODE);

	static ColumnDesc AUTO_IN            = new ColumnDesc("自动入库", ColumnDescDef.BOOL);

	static ColumnDesc STD_TIME           = new ColumnDesc("标准工时", ColumnDescDef.QTY);

	static ColumnDesc PMN_AUDIT_STAT     = new ColumnDesc("单据状态",
			ColumnDescDef.STAT,
			col -> {
				col.addMapValue(0, "制单中");
				col.addMapValue(1, "已提交");
				col.addMapValue(2, "已审核");
				col.addMapValue(3, "已关闭");
			});

	static ColumnDesc CLOSE_BY           = new ColumnDesc("关闭人", ColumnDescDef.CODE);

	static ColumnDesc CLOSE_DATE         = new ColumnDesc("关闭时间", ColumnDescDef.DATE);

	// 物料生产批次
	static ColumnDesc LOTNO_REG_ID       = new ColumnDesc("物料生产批次注册代码",
			ColumnDescDef.CODE);

	static ColumnDesc LOTNO_QTY          = new ColumnDesc("生产批次数量", ColumnDescDef.QTY);

	static ColumnDesc UNAPPLYLOG_INC     = new ColumnDesc("序号", ColumnDescDef.INT64);

	static ColumnDesc UNAPPLY_GLOBAL_ID  = new ColumnDesc("引用编号", ColumnDescDef.CODE);

	static ColumnDesc UNAPPLY_INFO       = new ColumnDesc("退单信息", ColumnDescDef.STR_MAX);

	static ColumnDesc WAIT_LOC_NAME      = new ColumnDesc("待料区名称", ColumnDescDef.NAME);

	static ColumnDesc SRC_LB_CODE        = new ColumnDesc("来源标签编码", ColumnDescDef.CODE);

	static ColumnDesc LB_QTY             = new ColumnDesc("标签数量", ColumnDescDef.QTY);

	static ColumnDesc LBWP_ID            = new ColumnDesc("标签流转代码", ColumnDescDef.CODE);

    //@{
    ColumnDesc IS_SHARE = new ColumnDesc("共用物料", ColumnDescDef.BOOL);

    ColumnDesc IS_STS = new ColumnDesc("免检", ColumnDescDef.BOOL);

    ColumnDesc IS_QC_SCFM = new ColumnDesc("已品质确认", ColumnDescDef.BOOL);

    ColumnDesc SCFM_STAT_BY = new ColumnDesc("品质确认人", ColumnDescDef.CODE);

    ColumnDesc SCFM_STAT_DATE = new ColumnDesc("品质确认时间", ColumnDescDef.DATE);

    // @{
    ColumnDesc HEAT_CODE = new ColumnDesc("热处理炉号", ColumnDescDef.CODE);

    ColumnDesc HEAT_LOTNO = new ColumnDesc("热处理批次", ColumnDescDef.CODE);

    ColumnDesc CAST_NO = new ColumnDesc("铸造炉号", ColumnDescDef.CODE);

    ColumnDesc FRGD_LOTNO = new ColumnDesc("锻造批号", ColumnDescDef.CODE);

    ColumnDesc MO_JOB_DT_CODE = new ColumnDesc("派工明细编码", ColumnDescDef.CODE);

    ColumnDesc HEAT_FLOW_CODE = new ColumnDesc("上架流水号", ColumnDescDef.CODE);

    // @{
    ColumnDesc LBWP_PASS_QTY = new ColumnDesc("合格数量", ColumnDescDef.QTY);

    ColumnDesc LBWP_IW_QTY = new ColumnDesc("工废数量", ColumnDescDef.QTY);

    ColumnDesc LBWP_PW_QTY = new ColumnDesc("料废数量", ColumnDescDef.QTY);

    ColumnDesc LBWP_QC_QTY = new ColumnDesc("检验废品数量", ColumnDescDef.QTY);

    ColumnDesc LBWP_NG_QTY = new ColumnDesc("不良数量", ColumnDescDef.QTY);

    ColumnDesc IW_LB_CODE = new ColumnDesc("工废标签", ColumnDescDef.CODE);

    ColumnDesc PW_LB_CODE = new ColumnDesc("料废标签", ColumnDescDef.CODE);

    ColumnDesc QC_LB_CODE = new ColumnDesc("金相标签", ColumnDescDef.CODE);

    // @{
    ColumnDesc LBWP_BAD_QTY = new ColumnDesc("不合格数量", ColumnDescDef.QTY);

    ColumnDesc LBWP_SPLIT_ID = new ColumnDesc("标签流转分拆记录代码", ColumnDescDef.CODE);

    ColumnDesc BAD_LB_CODE = new ColumnDesc("不合格标签", ColumnDescDef.CODE);

    // @{
    ColumnDesc LACK_QTY = new ColumnDesc("差缺数量", ColumnDescDef.QTY);

    ColumnDesc AUTOIN_STORE_CODE = new ColumnDesc("入库仓库编码", ColumnDescDef.CODE);

    // @{
    ColumnDesc FILE_CODE = new ColumnDesc("文件编码", ColumnDescDef.CODE);

    // @{
    ColumnDesc SCRAP_TYPE = new ColumnDesc("报废类型", ColumnDescDef.STAT);

    // @{
    ColumnDesc SNO_STM_STR = new ColumnDesc("流水号进制字符", ColumnDescDef.CODE);

    ColumnDesc DATE_YSTM_STR = new ColumnDesc("年进制字符", ColumnDescDef.CODE);

    ColumnDesc DATE_MSTM_STR = new ColumnDesc("月进制字符", ColumnDescDef.CODE);

    ColumnDesc DATE_DSTM_STR = new ColumnDesc("日进制字符", ColumnDescDef.CODE);

    ColumnDesc DATE_WSTM_STR = new ColumnDesc("周进制字符", ColumnDescDef.CODE);

    // @{
    ColumnDesc PREWK_TYPE_CODE = new ColumnDesc("产前准备项类型编码", ColumnDescDef.CODE);

    ColumnDesc PREWK_TYPE_NAME = new ColumnDesc("产前准备项类型名称", ColumnDescDef.NAME);

    // @{
    ColumnDesc PREWK_ITEM_CODE = new ColumnDesc("产前准备项编码", ColumnDescDef.CODE);

    ColumnDesc PREWK_ITEM_SRC = new ColumnDesc("产前准备项描述来源", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "普通文本");
        column.addMapValue(2, "SQL查询");
    });

    ColumnDesc PREWK_ITEM_DESC = new ColumnDesc("产前准备项描述", ColumnDescDef.STR_MAX);

    ColumnDesc PREWK_ITEM_SQL = new ColumnDesc("产前准备项SQL脚本", ColumnDescDef.STR_MAX);

    ColumnDesc PREWK_ITEM_FRE = new ColumnDesc("产前准备项确认频率", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "每次均需要确认");
        column.addMapValue(2, "同产品只确认一次");
    });

    // @{
    ColumnDesc IS_PREWKSCFM = new ColumnDesc("确认完成", ColumnDescDef.BOOL);

    ColumnDesc PREWKSCFM_BY = new ColumnDesc("确认人", ColumnDescDef.CODE);

    ColumnDesc PREWKSCFM_DATE = new ColumnDesc("确认时间", ColumnDescDef.DATE);

    ColumnDesc MOPREWK_STAT = new ColumnDesc("产前准备项状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "未确认");
        column.addMapValue(2, "确认中");
        column.addMapValue(3, "已确认");
    });

    // @{
    ColumnDesc CLT_CODE = new ColumnDesc("采集方案编码", ColumnDescDef.CODE);

    ColumnDesc CLT_NAME = new ColumnDesc("采集方案名称", ColumnDescDef.NAME);

    ColumnDesc CLT_TYPE = new ColumnDesc("采集方案应用场景", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "通用类简易料号防错");
    });

    ColumnDesc LAST_CLT_ORD = new ColumnDesc("业务结束后新采集顺序", ColumnDescDef.INT);

    // @{
    ColumnDesc CLT_ORD = new ColumnDesc("采集顺序", ColumnDescDef.INT);

    ColumnDesc CLT_COLUMN_CODE = new ColumnDesc("采集栏位编码", ColumnDescDef.CODE);

    ColumnDesc CLT_METHOD = new ColumnDesc("采集方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "扫描仪");
        column.addMapValue(2, "选择器");
        column.addMapValue(3, "手工输入");
    });

    ColumnDesc IS_CONTINUE = new ColumnDesc("连续采集", ColumnDescDef.BOOL);

    // @{
    ColumnDesc CLT_DATA_ID = new ColumnDesc("采集数据代码", ColumnDescDef.CODE);

    ColumnDesc CLT_DATA = new ColumnDesc("采集数据", ColumnDescDef.MEMO);

    // @{
    ColumnDesc USER_CTL_RANGE = new ColumnDesc("管理范围", ColumnDescDef.STR_MAX, column -> {
        column.addMapValue(1, "上架/位移");
        column.addMapValue(2, "库内附属管理");
        column.addMapValue(3, "出库/备料");
        column.addMapValue(4, "退料");
        column.addMapValue(5, "调拨");
        column.addMapValue(6, "盘点");
        column.addMapValue(7, "湿敏过程管理");
        column.addMapValue(8, "锡膏胶水过程管理");
    });

    // @{
    ColumnDesc API_CODE = new ColumnDesc("API编码", ColumnDescDef.CODE);

    ColumnDesc API_NAME = new ColumnDesc("API名称", ColumnDescDef.NAME);

    ColumnDesc API_NAME_KEY = new ColumnDesc("API名称", ColumnDescDef.MESSAGE_KEY);

    ColumnDesc API_CLASS = new ColumnDesc("API入口类", ColumnDescDef.CODE);

    ColumnDesc API_METHOD = new ColumnDesc("API入口函数", ColumnDescDef.CODE);

    ColumnDesc TRADE = new ColumnDesc("行业", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "通用");
        c.addMapValue(2, "SMT");
        c.addMapValue(3, "机加");
        c.addMapValue(4, "PCB");
    });

    ColumnDesc API_TYPE = new ColumnDesc("API类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "行为API");
        c.addMapValue(2, "入参API");
    });

    ColumnDesc API_RETURN_MSG = new ColumnDesc("API返回信息内容", ColumnDescDef.STR_MAX);

    ColumnDesc API_RETURN_HANDLE = new ColumnDesc("处理方式", ColumnDescDef.STR_MAX);

    // @{
    ColumnDesc STEP_CODE = new ColumnDesc("步骤编码", ColumnDescDef.CODE);

    ColumnDesc STEP_NAME = new ColumnDesc("步骤名称", ColumnDescDef.NAME);

    ColumnDesc STEP_NAME_KEY = new ColumnDesc("步骤名称", ColumnDescDef.MESSAGE_KEY);

    ColumnDesc BEFORE_MSG_KEY = new ColumnDesc("操作指引国际化", ColumnDescDef.MESSAGE_KEY);

    ColumnDesc BEFORE_MSG_VALUE = new ColumnDesc("操作指引信息", ColumnDescDef.CODE);

    ColumnDesc STEP_TYPE = new ColumnDesc("步骤类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "组装");
        c.addMapValue(2, "包装");
        c.addMapValue(3, "测试");
        c.addMapValue(4, "SMT");
        c.addMapValue(5, "通用");
    });

    ColumnDesc STEP_DESC = new ColumnDesc("步骤描述", ColumnDescDef.REMARK);

    ColumnDesc API_SEQ = new ColumnDesc("执行顺序", ColumnDescDef.INT);

    // @{
    ColumnDesc INSTRUCT_CODE = new ColumnDesc("指令编码", ColumnDescDef.CODE);

    ColumnDesc INSTRUCT_NAME = new ColumnDesc("指令名称", ColumnDescDef.NAME);

    ColumnDesc INSTRUCT_NAME_KEY = new ColumnDesc("指令名称", ColumnDescDef.MESSAGE_KEY);

    ColumnDesc INSTRUCT_TYPE = new ColumnDesc("指令类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "行为指令");
        c.addMapValue(2, "API指令");
    });

    ColumnDesc BEFORE_TIP_MSG = new ColumnDesc("操作指引信息", ColumnDescDef.CODE);

    ColumnDesc RETURN_TIP = new ColumnDesc("提示信息", ColumnDescDef.CODE);

    ColumnDesc IS_NEXT = new ColumnDesc("支持NEXT指令", ColumnDescDef.BOOL);

    // @{
    ColumnDesc LOC_CODE = new ColumnDesc("位置编码", ColumnDescDef.CODE);

    ColumnDesc LOC_NAME = new ColumnDesc("位置名称", ColumnDescDef.NAME);

    ColumnDesc LOC_NAME_KEY = new ColumnDesc("位置名称", ColumnDescDef.MESSAGE_KEY);

    // @{
    ColumnDesc BEHAVIOR_CODE = new ColumnDesc("行为编码", ColumnDescDef.CODE);

    ColumnDesc DEF_BEHAVIOR_CODE = new ColumnDesc("默认行为编码", ColumnDescDef.CODE);

    ColumnDesc DEF_BEHAVIOR_NAME = new ColumnDesc("默认行为名称", ColumnDescDef.CODE);

    ColumnDesc HARDWARE_TYPE = new ColumnDesc("硬件类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "PC");
        c.addMapValue(2, "PDA");
    });

    ColumnDesc PRINT_DIRECTION = new ColumnDesc("打印方向", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "默认");
        c.addMapValue(2, "旋转180°");
    });

    ColumnDesc BEHAVIOR_CHG_STAT = new ColumnDesc("行为切换状态", ColumnDescDef.STAT, c -> {
        c.addMapValue(0, "未知");
        c.addMapValue(1, "等待切换");
        c.addMapValue(2, "完成切换");
    });

    ColumnDesc NEED_PRINT = new ColumnDesc("需要打印", ColumnDescDef.BOOL);

    ColumnDesc BEHAVIOR_NAME_KEY = new ColumnDesc("行为名称", ColumnDescDef.MESSAGE_KEY);

    ColumnDesc BEHAVIOR_NAME = new ColumnDesc("行为名称", ColumnDescDef.NAME);

    ColumnDesc FORCE_UNDO = new ColumnDesc("强制重置", ColumnDescDef.BOOL);

    ColumnDesc UNDO_API_CODE = new ColumnDesc("重置API编码", ColumnDescDef.CODE);

    ColumnDesc UNDO_API_NAME = new ColumnDesc("重置API名称", ColumnDescDef.NAME);

    ColumnDesc BEHAVIOR_TYPE = new ColumnDesc("行为类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(1, "组装");
        c.addMapValue(2, "包装");
        c.addMapValue(3, "测试");
        c.addMapValue(4, "SMT");
        c.addMapValue(5, "通用");
    });

    ColumnDesc STRUCT_INFO = new ColumnDesc("行为路线图信息", ColumnDescDef.MEMO);

    ColumnDesc NEED_LOG = new ColumnDesc("记录日志", ColumnDescDef.BOOL);

    // @{
    ColumnDesc BEHAVIOR_SEQ = new ColumnDesc("行为节点序号", ColumnDescDef.INT);

    ColumnDesc NODE_TYPE = new ColumnDesc("节点类型", ColumnDescDef.STAT, c -> {
        c.addMapValue(0, "起始");
        c.addMapValue(1, "流程步骤");
        c.addMapValue(2, "设备步骤");
        c.addMapValue(100, "结束");
    });

    ColumnDesc IS_STEP_LOOP = new ColumnDesc("步骤内循环", ColumnDescDef.BOOL);

    ColumnDesc DEV_DATA_CODE = new ColumnDesc("设备数据编码", ColumnDescDef.CODE);

    ColumnDesc INPUT_LENGTH = new ColumnDesc("输入字符长度上限", ColumnDescDef.INT);

    ColumnDesc MSG_SRC = new ColumnDesc("显示信息来源", ColumnDescDef.CODE, c -> {
        c.addMapValue(1, "自定义操作指引信息");
        c.addMapValue(2, "自定义正常显示信息");
        c.addMapValue(3, "自定义异常显示信息");
    });

    ColumnDesc BEFORE_MSG = new ColumnDesc("自定义操作指引信息", ColumnDescDef.REMARK);

    ColumnDesc AFTER_MSG = new ColumnDesc("自定义正常显示信息", ColumnDescDef.REMARK);

    ColumnDesc AFTER_NG_MSG = new ColumnDesc("自定义异常显示信息", ColumnDescDef.REMARK);

	public final static ColumnDesc EXTEND_ATTR                  = new ColumnDesc("扩展属性", ColumnDescDef.MEMO);

	public final static ColumnDesc PRE_BEHAVIOR_SEQ             = new ColumnDesc("前行为节点序号", ColumnDescDef.INT);

	public final static ColumnDesc PRE_STEP_CODE                = new ColumnDesc("前步骤编码", ColumnDescDef.CODE);

	public final static ColumnDesc PRE_STEP_NAME                = new ColumnDesc("前步骤名称", ColumnDescDef.NAME);

	public final static ColumnDesc IS_PRE_STEP_LOOP             = new ColumnDesc("前步骤内循环", ColumnDescDef.BOOL);

	public final static ColumnDesc LINE_TYPE                    = new ColumnDesc("连线类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "普通跳转");
		column.addMapValue(2, "规则跳转");
		column.addMapValue(3, "LAST循环");
		column.addMapValue(4, "回撤跳转");
	});

	public final static ColumnDesc JUMP_RULE                    = new ColumnDesc("跳转规则", ColumnDescDef.CODE);

	/* 数据集 */
	public final static ColumnDesc DEV_DATA_NAME                = new ColumnDesc("设备数据名称", ColumnDescDef.NAME);

	public final static ColumnDesc DEV_DATA_KEY                 = new ColumnDesc("设备数据KEY", ColumnDescDef.STR_MAX);

	/* 设备 */
	public final static ColumnDesc ANALYZE_API_CODE             = new ColumnDesc("解析API编码", ColumnDescDef.CODE);

	public final static ColumnDesc COLLECT_CODE                 = new ColumnDesc("采集端编码", ColumnDescDef.CODE);

	public final static ColumnDesc COLLECT_CODE_SEQ             = new ColumnDesc("采集端序号", ColumnDescDef.INT);

	/* 样式 */
	public final static ColumnDesc CUSTOM_CSS_CODE              = new ColumnDesc("自定义样式编码", ColumnDescDef.CODE);

	public final static ColumnDesc CUSTOM_CSS_NAME              = new ColumnDesc("自定义样式名称", ColumnDescDef.NAME);

	public final static ColumnDesc STEP_CSS                     = new ColumnDesc("当前步骤信息样式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"小");
		column.addMapValue(2,"中");
		column.addMapValue(3,"大");
	});

	public final static ColumnDesc INPUT_CSS                    = new ColumnDesc("输入框信息样式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"小");
		column.addMapValue(2,"中");
		column.addMapValue(3,"大");
	});

	public final static ColumnDesc RETURN_MSG_CSS               = new ColumnDesc("返回信息样式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"小");
		column.addMapValue(2,"中");
		column.addMapValue(3,"大");
	});

	public final static ColumnDesc HANDLE_MSG_CSS               = new ColumnDesc("操作信息样式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"小");
		column.addMapValue(2,"中");
		column.addMapValue(3,"大");
	});

	public final static ColumnDesc CUSTOM_MSG_CSS               = new ColumnDesc("自定义信息样式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"小");
		column.addMapValue(2,"中");
		column.addMapValue(3,"大");
	});

	/* 版本 */
	public final static ColumnDesc VERSION_CODE                 = new ColumnDesc("版本编码", ColumnDescDef.CODE);

	public final static ColumnDesc VERSION_NAME                 = new ColumnDesc("版本名称", ColumnDescDef.NAME);

	/* JAR包 */
	public final static ColumnDesc JAR_LOAD_STAT                = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"未加载","#bebebe");
		column.addMapValue(2,"已加载","#5CB85C");
	});

	public final static ColumnDesc LOADED_DATE                  = new ColumnDesc("加载时间", ColumnDescDef.DATE);

	/* 第三方调用参数 */
	public final static ColumnDesc WPCLLOG_INC                  = new ColumnDesc("序号", ColumnDescDef.CODE);

	public final static ColumnDesc INPUT_VALUE                  = new ColumnDesc("输入值", ColumnDescDef.REMARK);

	public final static ColumnDesc RESULT_CODE                  = new ColumnDesc("结果编码", ColumnDescDef.INT, column -> {
		column.addMapValue(0,"成功","#5CB85C");
		column.addMapValue(1,"失败","#FF6837");
	});

	public final static ColumnDesc WPCLLOG_DATA                 = new ColumnDesc("数据", ColumnDescDef.MEMO);

	/* 定位器 */
	public final static ColumnDesc LOCDEC_OBJ_TYPE              = new ColumnDesc("对象类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"产品");
		column.addMapValue(2,"工单");
	});

	public final static ColumnDesc LOCDEC_OBJ_CODE              = new ColumnDesc("对象编码", ColumnDescDef.CODE);

	/* 作业指导书 */
	public final static ColumnDesc SOP_CODE                     = new ColumnDesc("作业指导书编码", ColumnDescDef.CODE);

	public final static ColumnDesc SOP_NAME                     = new ColumnDesc("作业指导书名称", ColumnDescDef.NAME);

	/* 员工考核 */
	public final static ColumnDesc EMP_EXAM_CODE                = new ColumnDesc("考核编码", ColumnDescDef.CODE);

	public final static ColumnDesc BOF_GOP_CODE                 = new ColumnDesc("考核前职等编码", ColumnDescDef.CODE);

	public final static ColumnDesc BOF_GOP_NAME                 = new ColumnDesc("考核前职等名称", ColumnDescDef.NAME);

	public final static ColumnDesc BOF_OP_QTY                   = new ColumnDesc("考核前实绩数量", ColumnDescDef.QTY);

	public final static ColumnDesc EMP_EXAM_INFO                = new ColumnDesc("考核意见", ColumnDescDef.STR_MAX);

	public final static ColumnDesc EMP_EXAM_RT                  = new ColumnDesc("考核结果", ColumnDescDef.STAT, column -> {
		column.addMapValue(0,"未知");
		column.addMapValue(1,"合格");
		column.addMapValue(2,"不合格");
	});

	public final static ColumnDesc EOF_GOP_CODE                 = new ColumnDesc("考核后职等编码", ColumnDescDef.CODE);

	public final static ColumnDesc EOF_GOP_NAME                 = new ColumnDesc("考核后职等名称", ColumnDescDef.NAME);

	public final static ColumnDesc EMP_EXAM_DATE                = new ColumnDesc("考核时间", ColumnDescDef.DATE);

	public final static ColumnDesc EMP_EXAM_STAT                = new ColumnDesc("单据状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(0,"制单中");
		column.addMapValue(1,"已提交");
		column.addMapValue(2,"已审核");
	});

	public final static ColumnDesc EXAM_SRC_TYPE                = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"手动");
		column.addMapValue(2,"第三方");
	});

	/* 微信公众号 */
	public final static ColumnDesc APP_ID                       = new ColumnDesc("开发者ID", ColumnDescDef.CODE);

	public final static ColumnDesc WECHAT_NAME                  = new ColumnDesc("微信公众号名称", ColumnDescDef.NAME);

	public final static ColumnDesc APP_SECRET                   = new ColumnDesc("开发者密码", ColumnDescDef.CODE);

	public final static ColumnDesc WECHAT_TEMPLATE_ID           = new ColumnDesc("微信模板ID", ColumnDescDef.CODE);

	/* 微信授权信息 */
	public final static ColumnDesc ACCESS_TOKEN                 = new ColumnDesc("TOKEN凭据", ColumnDescDef.STR_MAX);

	public final static ColumnDesc EXPIRE_DATE                  = new ColumnDesc("过期时间", ColumnDescDef.DATE);

	public final static ColumnDesc OPEN_ID                      = new ColumnDesc("微信OPEN ID", ColumnDescDef.CODE);

	/* 钉钉微应用 */
	public final static ColumnDesc APP_KEY                      = new ColumnDesc("开发者KEY", ColumnDescDef.CODE);

	public final static ColumnDesc DING_NAME                    = new ColumnDesc("钉钉应用名称", ColumnDescDef.NAME);

	public final static ColumnDesc AGENT_ID                     = new ColumnDesc("AGENT_ID", ColumnDescDef.INT64);

	/* 钉钉微应用用户信息 */
	public final static ColumnDesc DING_USER_ID                 = new ColumnDesc("钉钉用户ID", ColumnDescDef.CODE);

	/* 盛具 */
	public final static ColumnDesc CONT_CODE                    = new ColumnDesc("盛具编码", ColumnDescDef.CODE);

	public final static ColumnDesc CONT_MD_CODE                 = new ColumnDesc("盛具型号编码", ColumnDescDef.CODE);

	public final static ColumnDesc IS_THIRD_PRINT               = new ColumnDesc("第三方打印", ColumnDescDef.BOOL);

	/* 企业微信 */
	public final static ColumnDesc WECOM_NAME                   = new ColumnDesc("企业微信名称", ColumnDescDef.NAME);

	public final static ColumnDesc APP_TOKEN                    = new ColumnDesc("消息服务TOKEN", ColumnDescDef.CODE);

	public final static ColumnDesc AES_KEY                      = new ColumnDesc("AES_KEY", ColumnDescDef.REMARK);

	/* 企业微应用用户信息 */
	public final static ColumnDesc WECOM_USER_ID                = new ColumnDesc("企业微信用户ID", ColumnDescDef.CODE);

	/* 统计过程控制 */
	public final static ColumnDesc SPC_RULE_CODE                = new ColumnDesc("判异规则编码", ColumnDescDef.CODE);

	public final static ColumnDesc SPC_RULE_NAME                = new ColumnDesc("判异规则名称", ColumnDescDef.NAME);

	public final static ColumnDesc SPC_DATA_TYPE                = new ColumnDesc("控制图数据类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"计量型");
		column.addMapValue(2,"计数型");
	});

	public final static ColumnDesc PARAM_N                      = new ColumnDesc("参数n", ColumnDescDef.QTY);

	public final static ColumnDesc PARAM_M                      = new ColumnDesc("参数m", ColumnDescDef.QTY);

	public final static ColumnDesc PARAM_K                      = new ColumnDesc("参数k", ColumnDescDef.QTY);

	public final static ColumnDesc RTEMP_CODE                   = new ColumnDesc("规则模板编码", ColumnDescDef.CODE);

	public final static ColumnDesc RTEMP_DESC_KEY               = new ColumnDesc("规则模板内容", ColumnDescDef.MESSAGE_KEY);

	public final static ColumnDesc RTEMP_DESC_VALUE             = new ColumnDesc("规则模板内容", ColumnDescDef.NAME);

	public final static ColumnDesc SUB_CAP                      = new ColumnDesc("子组容量", ColumnDescDef.INT);

	// Xbar-R系数
	public final static ColumnDesc XR_A2                        = new ColumnDesc("系数A2", ColumnDescDef.QTY);

	public final static ColumnDesc XR_D2                        = new ColumnDesc("系数d2", ColumnDescDef.QTY);

	public final static ColumnDesc XR_D3                        = new ColumnDesc("系数D3", ColumnDescDef.QTY);

	public final static ColumnDesc XR_D4                        = new ColumnDesc("系数D4", ColumnDescDef.QTY);

	// Xbar-S系数
	public final static ColumnDesc XS_A3                        = new ColumnDesc("系数A3", ColumnDescDef.QTY);

	public final static ColumnDesc XS_C4                        = new ColumnDesc("系数c4", ColumnDescDef.QTY);

	public final static ColumnDesc XS_B3                        = new ColumnDesc("系数B3", ColumnDescDef.QTY);

	public final static ColumnDesc XS_B4                        = new ColumnDesc("系数B4", ColumnDescDef.QTY);

	// XBar-Med系数
	public final static ColumnDesc XMED_A2                      = new ColumnDesc("系数A2", ColumnDescDef.QTY);

	public final static ColumnDesc XMED_D2                      = new ColumnDesc("系数D2", ColumnDescDef.QTY);

	public final static ColumnDesc XMED_D3                      = new ColumnDesc("系数D3", ColumnDescDef.QTY);

	public final static ColumnDesc XMED_D4                      = new ColumnDesc("系数D4", ColumnDescDef.QTY);

	// XMR系数
	public final static ColumnDesc XMR_E2                       = new ColumnDesc("系数E2", ColumnDescDef.QTY);

	public final static ColumnDesc XMR_D2                       = new ColumnDesc("系数d2", ColumnDescDef.QTY);

	public final static ColumnDesc XMR_D3                       = new ColumnDesc("系数D3", ColumnDescDef.QTY);

	public final static ColumnDesc XMR_D4                       = new ColumnDesc("系数D4", ColumnDescDef.QTY);

	public final static ColumnDesc SPEC_TYPE                    = new ColumnDesc("规格类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"双边规格");
		column.addMapValue(2,"单边上限规格");
		column.addMapValue(3,"单边下限规格");
	});

	public final static ColumnDesc STD_USL                      = new ColumnDesc("标准上限USL", ColumnDescDef.QTY);

	public final static ColumnDesc STD_SL                       = new ColumnDesc("标准中心线SL", ColumnDescDef.QTY);

	public final static ColumnDesc STD_LSL                      = new ColumnDesc("标准下限LSL", ColumnDescDef.QTY);

	public final static ColumnDesc IS_STD_CTL                   = new ColumnDesc("启用标准控制限", ColumnDescDef.BOOL);

	public final static ColumnDesc STD_X_UCL                    = new ColumnDesc("控制上限UCL（均值）", ColumnDescDef.QTY);

	public final static ColumnDesc STD_X_CL                     = new ColumnDesc("控制中心线CL（均值）", ColumnDescDef.QTY);

	public final static ColumnDesc STD_X_LCL                    = new ColumnDesc("控制下限LCL（均值）", ColumnDescDef.QTY);

	public final static ColumnDesc STD_R_UCL                    = new ColumnDesc("控制上限UCL（差值）", ColumnDescDef.QTY);

	public final static ColumnDesc STD_R_CL                     = new ColumnDesc("控制中心线CL（差值）", ColumnDescDef.QTY);

	public final static ColumnDesc STD_R_LCL                    = new ColumnDesc("控制下限LCL（差值）", ColumnDescDef.QTY);

	public final static ColumnDesc SPL_TOOL_CODE                = new ColumnDesc("检验工具编码", ColumnDescDef.CODE);

	public final static ColumnDesc SMTA_CODE                    = new ColumnDesc("计量样本编码", ColumnDescDef.CODE);

	public final static ColumnDesc SPC_SUB_COUNT                = new ColumnDesc("总组数", ColumnDescDef.INT);

	public final static ColumnDesc SAMP_METHOD                  = new ColumnDesc("抽样方法", ColumnDescDef.STAT, column -> {
		column.addMapValue(1,"连续");
		column.addMapValue(2,"随机");
	});

	public final static ColumnDesc CRT_CC_TYPE                  = new ColumnDesc("生成控制图类型", ColumnDescDef.NAME, column -> {
		column.addMapValue(1,"均值极差图");
		column.addMapValue(2,"均值标准差图");
		column.addMapValue(3,"中位数极差图");
		column.addMapValue(4,"单值移动极差图");
		column.addMapValue(5,"不良率图");
		column.addMapValue(6,"不良数图");
		column.addMapValue(7,"缺点数图");
		column.addMapValue(8,"单位缺点数图");
	});

	public final static ColumnDesc SAMP_COUNT                   = new ColumnDesc("样本总数", ColumnDescDef.QTY);

	public final static ColumnDesc SAMP_SUM                     = new ColumnDesc("样本汇总", ColumnDescDef.QTY);

	public final static ColumnDesc SAMP_AVG                     = new ColumnDesc("样本平均", ColumnDescDef.QTY);

	public final static ColumnDesc SAMP_SD                      = new ColumnDesc("样本标准差", ColumnDescDef.QTY);

	// Xbar-R、Xbar-Med
	public final static ColumnDesc SUB_R_AVG                   = new ColumnDesc("子组极差平均", ColumnDescDef.QTY);

	public final static ColumnDesc SUB_R_SUM                   = new ColumnDesc("子组极差汇总", ColumnDescDef.QTY);

	// Xbar-S
	public final static ColumnDesc SUB_SD_AVG                   = new ColumnDesc("子组标准差平均", ColumnDescDef.QTY);

	public final static ColumnDesc SUB_SD_SUM                   = new ColumnDesc("子组标准差汇总", ColumnDescDef.QTY);

	// Xbar-Med
	public final static ColumnDesc SUB_MED_AVG                   = new ColumnDesc("子组中位数平均", ColumnDescDef.QTY);

	public final static ColumnDesc SUB_MED_SUM                   = new ColumnDesc("子组中位数汇总", ColumnDescDef.QTY);

	// MR
	public final static ColumnDesc SUB_MR_AVG                   = new ColumnDesc("子组移动差平均", ColumnDescDef.QTY);

    /** 子组移动差汇总 **/
    ColumnDesc SUB_MR_SUM = new ColumnDesc("子组移动差汇总", ColumnDescDef.QTY);

    /** 生产设备编码 **/
    ColumnDesc MF_DEV_CODE = new ColumnDesc("生产设备编码", ColumnDescDef.CODE);

    /** 生产设备名称 **/
    ColumnDesc BS_MF_DEV_NAME = new ColumnDesc("生产设备名称", ColumnDescDef.NAME);

    /** 检测设备编码 **/
    ColumnDesc CK_DEV_CODE = new ColumnDesc("检测设备编码", ColumnDescDef.CODE);

    /** 检测设备名称 **/
    ColumnDesc BS_CK_DEV_NAME = new ColumnDesc("检测设备名称", ColumnDescDef.NAME);

    /** 子组汇总 **/
    ColumnDesc SUB_SUM = new ColumnDesc("子组汇总", ColumnDescDef.QTY);

    /** 子组平均 **/
    ColumnDesc SUB_AVG = new ColumnDesc("子组平均", ColumnDescDef.QTY);

    /** 子组极差 **/
    ColumnDesc SUB_R = new ColumnDesc("子组极差", ColumnDescDef.QTY);

    /** 子组标准差 **/
    ColumnDesc SUB_SD = new ColumnDesc("子组标准差", ColumnDescDef.QTY);

    /** 子组中位数 **/
    ColumnDesc SUB_MED = new ColumnDesc("子组中位数", ColumnDescDef.QTY);

    /** 子组移动差 **/
    ColumnDesc SUB_MR = new ColumnDesc("子组移动差", ColumnDescDef.QTY);

    /** 测量值 **/
    ColumnDesc SAMP_VALUE = new ColumnDesc("测量值", ColumnDescDef.QTY);

    /** 超出规格限 **/
    ColumnDesc IS_OUT_STD = new ColumnDesc("超出规格限", ColumnDescDef.BOOL);

    /** 计量控制图编码 **/
    ColumnDesc CMTA_CODE = new ColumnDesc("计量控制图编码", ColumnDescDef.CODE);

    /** 控制图类型 **/
    ColumnDesc CC_TYPE = new ColumnDesc("控制图类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "均值极差图");
        column.addMapValue(2, "均值标准差图");
        column.addMapValue(3, "中位数极差图");
        column.addMapValue(4, "单值移动极差图");
        column.addMapValue(5, "不良率图");
        column.addMapValue(6, "不良数图");
        column.addMapValue(7, "缺点数图");
        column.addMapValue(8, "单位缺点数图");
    });

    /** 标准差（Sigma） **/
    ColumnDesc SPC_SIGMA = new ColumnDesc("标准差（Sigma）", ColumnDescDef.QTY);

    /** 预估不良率（PPM） **/
    ColumnDesc SPC_PPM = new ColumnDesc("预估不良率（PPM）", ColumnDescDef.QTY);

    /** 有偏过程性能指数（PPK） **/
    ColumnDesc SPC_PPK = new ColumnDesc("有偏过程性能指数（PPK）", ColumnDescDef.QTY);

    /** 无偏过程性能指数（PP） **/
    ColumnDesc SPC_PP = new ColumnDesc("无偏过程性能指数（PP）", ColumnDescDef.QTY);

    /** 过程准确度指数（CA） **/
    ColumnDesc SPC_CA = new ColumnDesc("过程准确度指数（CA）", ColumnDescDef.QTY);

    /** 无偏过程能力指数（CP） **/
    ColumnDesc SPC_CP = new ColumnDesc("无偏过程能力指数（CP）", ColumnDescDef.QTY);

    /** 有偏过程能力指数（CPK） **/
    ColumnDesc SPC_CPK = new ColumnDesc("有偏过程能力指数（CPK）", ColumnDescDef.QTY);

    /** 过程能力等级（Grade） **/
    ColumnDesc SPC_GRADE = new ColumnDesc("过程能力等级（Grade）", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "A");
        column.addMapValue(2, "B");
        column.addMapValue(3, "C");
        column.addMapValue(4, "D");
        column.addMapValue(5, "E");
    });

    /** 判定结果 **/
    ColumnDesc SPC_RESULT = new ColumnDesc("判定结果", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
    });

    /** 控制图状态 **/
    ColumnDesc CMTA_STAT = new ColumnDesc("控制图状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
        column.addMapValue(3, "已处理");
        column.addMapValue(4, "已审核");
    });

    /** 子图类型 **/
    ColumnDesc CMTA_SUB_TYPE = new ColumnDesc("子图类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "综合");
        column.addMapValue(1, "均值");
        column.addMapValue(2, "差值");
    });

    /** 判异结果 **/
    ColumnDesc RULE_RESULT = new ColumnDesc("判异结果", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
    });

    /** 结果描述 **/
    ColumnDesc RESULT_DESC = new ColumnDesc("结果描述", ColumnDescDef.STR_MAX);

    /** 控制图异常编码 **/
    ColumnDesc CEXCE_DOC_CODE = new ColumnDesc("控制图异常编码", ColumnDescDef.CODE);

    /** 控制图编码 **/
    ColumnDesc CC_CODE = new ColumnDesc("控制图编码", ColumnDescDef.CODE);

    /** 控制图异常状态 **/
    ColumnDesc CEXCE_STAT = new ColumnDesc("控制图异常状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "未处理");
        column.addMapValue(2, "已处理");
        column.addMapValue(3, "已审核");
        column.addMapValue(4, "已转出");
    });

    /** 异常处理方式 **/
    ColumnDesc CEXCE_METHOD = new ColumnDesc("异常处理方式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "直接处理");
        column.addMapValue(2, "转至异常触发");
    });

    /** 误判 **/
    ColumnDesc IS_MJ = new ColumnDesc("误判", ColumnDescDef.BOOL);

    /** 误判原因 **/
    ColumnDesc MJ_CAUSE = new ColumnDesc("误判原因", ColumnDescDef.REMARK);

    /** 误判确认人 **/
    ColumnDesc MJ_USER = new ColumnDesc("误判确认人", ColumnDescDef.CODE);

    /** 误判确认时间 **/
    ColumnDesc MJ_DATE = new ColumnDesc("误判确认时间", ColumnDescDef.DATE);

    /** 规格编码 **/
    ColumnDesc SPECS_CODE = new ColumnDesc("规格编码", ColumnDescDef.CODE);

    /** 规格名称 **/
    ColumnDesc SPECS_NAME = new ColumnDesc("规格名称", ColumnDescDef.NAME);

    /** 规格单位 **/
    ColumnDesc SPECS_MUNIT = new ColumnDesc("规格单位", ColumnDescDef.CODE);

    /** 规格单位名称 **/
    ColumnDesc SPECS_MUNIT_NAME = new ColumnDesc("规格单位名称", ColumnDescDef.NAME);

    /** 标准包装规格 **/
    ColumnDesc SPECS_VALUE = new ColumnDesc("标准包装规格", ColumnDescDef.CODE);

    /** 存储标准包装规格上限 **/
    ColumnDesc STORE_SPECS_LIMIT = new ColumnDesc("存储标准包装规格上限", ColumnDescDef.QTY);

    /** 存储标准包装规格上限统计模式 **/
    ColumnDesc SUM_SPECS_TYPE = new ColumnDesc("存储标准包装规格上限统计模式", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "统计标准包装规格的个数");
        column.addMapValue(1, "统计库存数量");
    });

    /** 默认规格 **/
    ColumnDesc IS_SPECS_DEFAULT = new ColumnDesc("默认规格", ColumnDescDef.BOOL);

    /** 远程打印机编码 **/
    ColumnDesc CLIENT_PRINTER_CODE = new ColumnDesc("远程打印机编码", ColumnDescDef.CODE);

    /** 远程打印机名称 **/
    ColumnDesc CLIENT_PRINTER_NAME = new ColumnDesc("远程打印机名称", ColumnDescDef.NAME);

    /** IMS客户端地址 **/
    ColumnDesc CLIENT_ADDR = new ColumnDesc("IMS客户端地址", ColumnDescDef.CODE);

    /** 打印机 **/
    ColumnDesc PRINTER_CODE = new ColumnDesc("打印机", ColumnDescDef.NAME);

    /** 目的主料编码 **/
    ColumnDesc MAIN_CODE_T = new ColumnDesc("目的主料编码", ColumnDescDef.CODE);

    /** 位置编码 **/
    ColumnDesc ONLINELOC_CODE = new ColumnDesc("位置编码", ColumnDescDef.CODE);

    /** 位置名称 **/
    ColumnDesc ONLINELOC_NAME = new ColumnDesc("位置名称", ColumnDescDef.NAME);

    /** 位置类型 **/
    ColumnDesc ONLINELOC_TYPE = new ColumnDesc("位置类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "固定位置");
        column.addMapValue(2, "智能位置");
    });

    /** 位置状态 **/
    ColumnDesc ONLINELOC_STAT = new ColumnDesc("位置状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
    });

    /** 计数样本编码 **/
    ColumnDesc SCNT_CODE = new ColumnDesc("计数样本编码", ColumnDescDef.CODE);

    /** 缺陷编码 **/
    ColumnDesc NG_ITEM_CODES = new ColumnDesc("缺陷编码", ColumnDescDef.STR_MAX);

    /** 样本不合格总数 **/
    ColumnDesc SAMP_NG_COUNT = new ColumnDesc("样本不合格总数", ColumnDescDef.QTY);

    /** 样本不良率 **/
    ColumnDesc SAMP_NG_RATE = new ColumnDesc("样本不良率", ColumnDescDef.QTY);

    /** 样本平均容量 **/
    ColumnDesc SAMP_CAP_AVG = new ColumnDesc("样本平均容量", ColumnDescDef.QTY);

    /** 样本容量上限 **/
    ColumnDesc SAMP_CAP_UP = new ColumnDesc("样本容量上限", ColumnDescDef.QTY);

    /** 样本容量下限 **/
    ColumnDesc SAMP_CAP_LOW = new ColumnDesc("样本容量下限", ColumnDescDef.QTY);

    /** 子组检查数量 **/
    ColumnDesc SUB_CK_QTY = new ColumnDesc("子组检查数量", ColumnDescDef.QTY);

    /** 子组不合格数量 **/
    ColumnDesc SUB_NG_QTY = new ColumnDesc("子组不合格数量", ColumnDescDef.QTY);

    /** 子组不良率 **/
    ColumnDesc SUB_NG_RATE = new ColumnDesc("子组不良率", ColumnDescDef.QTY);

    /** 不合格数量 **/
    ColumnDesc NG_QTY = new ColumnDesc("不合格数量", ColumnDescDef.QTY);

    /** 计数控制图编码 **/
    ColumnDesc CCNT_CODE = new ColumnDesc("计数控制图编码", ColumnDescDef.CODE);

    /** 控制基础值 **/
    ColumnDesc STD_BS = new ColumnDesc("控制基础值", ColumnDescDef.QTY);

    /** 控制上限UCL **/
    ColumnDesc STD_UCL = new ColumnDesc("控制上限UCL", ColumnDescDef.QTY);

    /** 控制中心线CL **/
    ColumnDesc STD_CL = new ColumnDesc("控制中心线CL", ColumnDescDef.QTY);

    /** 控制下限LCL **/
    ColumnDesc STD_LCL = new ColumnDesc("控制下限LCL", ColumnDescDef.QTY);

    /** 控制图状态 **/
    ColumnDesc CCNT_STAT = new ColumnDesc("控制图状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(0, "未知");
        column.addMapValue(1, "正常");
        column.addMapValue(2, "异常");
        column.addMapValue(3, "已处理");
        column.addMapValue(4, "已审核");
    });

    /** 盘点方案编码 **/
    ColumnDesc TSS_CODE = new ColumnDesc("盘点方案编码", ColumnDescDef.CODE);

    /** 盘点方案名称 **/
    ColumnDesc TSS_NAME = new ColumnDesc("盘点方案名称", ColumnDescDef.NAME);

    /** 已生成盘点单 **/
    ColumnDesc IS_CREATE_TS = new ColumnDesc("已生成盘点单", ColumnDescDef.BOOL);

    /** 方案开始时间 **/
    ColumnDesc TSS_BDATE = new ColumnDesc("方案开始时间", ColumnDescDef.DATE);

    /** 方案结束时间 **/
    ColumnDesc TSS_EDATE = new ColumnDesc("方案结束时间", ColumnDescDef.DATE);

    /** 盘点单编码 **/
    ColumnDesc TS_CODE = new ColumnDesc("盘点单编码", ColumnDescDef.CODE);

    /** 盘点单名称 **/
    ColumnDesc TS_NAME = new ColumnDesc("盘点单名称", ColumnDescDef.NAME);

    /** 盘点单状态 **/
    ColumnDesc TS_STAT = new ColumnDesc("盘点单状态", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "已开始");
        column.addMapValue(2, "盘点中");
        column.addMapValue(3, "已结束");
        column.addMapValue(4, "已平账");
    });

    /** 开始人 **/
    ColumnDesc BOF_BY = new ColumnDesc("开始人", ColumnDescDef.CODE);

    /** 开始人名称 **/
    ColumnDesc BOF_BY_NAME = new ColumnDesc("开始人名称", ColumnDescDef.CODE);

    /** 开始时间 **/
    ColumnDesc BOF_TDATE = new ColumnDesc("开始时间", ColumnDescDef.DATE);

    /** 结束人 **/
    ColumnDesc EOF_BY = new ColumnDesc("结束人", ColumnDescDef.CODE);

    /** 结束人名称 **/
    ColumnDesc EOF_BY_NAME = new ColumnDesc("结束人名称", ColumnDescDef.CODE);

    /** 结束时间 **/
    ColumnDesc EOF_TDATE = new ColumnDesc("结束时间", ColumnDescDef.DATE);

    /** 平账人 **/
    ColumnDesc BALANCED_BY = new ColumnDesc("平账人", ColumnDescDef.CODE);

    /** 平账人名称 **/
    ColumnDesc BALANCED_BY_NAME = new ColumnDesc("平账人名称", ColumnDescDef.CODE);

    /** 平账时间 **/
    ColumnDesc BALANCED_DATE = new ColumnDesc("平账时间", ColumnDescDef.DATE);

    /** 账面数量 **/
    ColumnDesc SYS_QTY = new ColumnDesc("账面数量", ColumnDescDef.QTY);

    /** 盘点数量 **/
    ColumnDesc TS_FACT_QTY = new ColumnDesc("盘点数量", ColumnDescDef.QTY);

    /** 差异数量 **/
    ColumnDesc DIFF_QTY = new ColumnDesc("差异数量", ColumnDescDef.QTY);

    /** 差异原因 **/
    ColumnDesc DIFF_CAUSE = new ColumnDesc("差异原因", ColumnDescDef.REMARK);

    /** 已盘到 **/
    ColumnDesc IS_BTS = new ColumnDesc("已盘到", ColumnDescDef.BOOL);

    /** 盘点人 **/
    ColumnDesc TS_FACT_BY = new ColumnDesc("盘点人", ColumnDescDef.CODE);

    /** 盘点人名称 **/
    ColumnDesc TS_FACT_BY_NAME = new ColumnDesc("盘点人名称", ColumnDescDef.CODE);

    /** 盘点时间 **/
    ColumnDesc TS_FACT_DATE = new ColumnDesc("盘点时间", ColumnDescDef.DATE);

    /** 层别类型 **/
    ColumnDesc LAYER_TYPE = new ColumnDesc("层别类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "单层");
        column.addMapValue(2, "多层");
    });

    /** 层数 **/
    ColumnDesc LAYER_COUNT = new ColumnDesc("层数", ColumnDescDef.INT);

    /** 产品厚度(毫米) **/
    ColumnDesc PROD_THICK = new ColumnDesc("产品厚度(毫米)", ColumnDescDef.QTY);

    /** PNL长度(毫米) **/
    ColumnDesc PNL_LENGTH = new ColumnDesc("PNL长度(毫米)", ColumnDescDef.QTY);

    /** PNL宽度(毫米) **/
    ColumnDesc PNL_WIDTH = new ColumnDesc("PNL宽度(毫米)", ColumnDescDef.QTY);

    /** PNL面积(平方米) **/
    ColumnDesc PNL_AREA_M = new ColumnDesc("PNL面积(平方米)", ColumnDescDef.QTY);

    /** SET长度(毫米) **/
    ColumnDesc SET_LENGTH = new ColumnDesc("SET长度(毫米)", ColumnDescDef.QTY);

    /** SET宽度(毫米) **/
    ColumnDesc SET_WIDTH = new ColumnDesc("SET宽度(毫米)", ColumnDescDef.QTY);

    /** SET面积(平方米) **/
    ColumnDesc SET_AREA_M = new ColumnDesc("SET面积(平方米)", ColumnDescDef.QTY);

    /** PCS长度(毫米) **/
    ColumnDesc PCS_LENGTH = new ColumnDesc("PCS长度(毫米)", ColumnDescDef.QTY);

    /** PCS宽度(毫米) **/
    ColumnDesc PCS_WIDTH = new ColumnDesc("PCS宽度(毫米)", ColumnDescDef.QTY);

	ColumnDesc PCS_AREA_M = new ColumnDesc("PCS面积(平方米)", ColumnDescDef.QTY);

	ColumnDesc PNL_PCS_QTY = new ColumnDesc("1PNL=?PCS", ColumnDescDef.INT);

	ColumnDesc SET_PCS_QTY = new ColumnDesc("1SET=?PCS", ColumnDescDef.INT);

	ColumnDesc PNL_SET_QTY = new ColumnDesc("1PNL=?SET", ColumnDescDef.INT);

	ColumnDesc PROD_TYPE = new ColumnDesc("产品类型", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "一般");
		col.addMapValue(1, "硬板");
		col.addMapValue(2, "软板");
		col.addMapValue(3, "载板");
		col.addMapValue(4, "汽车");
		col.addMapValue(5, "医疗");
		col.addMapValue(6, "军工");
	});

	ColumnDesc PROD_IPT_DEGREE = new ColumnDesc("产品重视程度", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(1, "正常");
		col.addMapValue(2, "重视");
		col.addMapValue(3, "非常重视");
	});

	ColumnDesc IS_DEFECT_MAPPING = new ColumnDesc("Defect-Mapping", ColumnDescDef.BOOL);

	ColumnDesc IS_HOLD = new ColumnDesc("锁定", ColumnDescDef.BOOL);

	ColumnDesc MO_MAX_PNL_QTY = new ColumnDesc("工单最大PNL数", ColumnDescDef.INT);

	ColumnDesc MERGE_PNL_RD_QTY = new ColumnDesc("自动合并工单PNL余数", ColumnDescDef.INT);

	ColumnDesc STANDARD_HOUR = new ColumnDesc("标准时间（小时）", ColumnDescDef.QTY);

	ColumnDesc REWORK_QTY = new ColumnDesc("返工上限", ColumnDescDef.INT);

	ColumnDesc NORM_YIELD = new ColumnDesc("标准良率（%）", ColumnDescDef.QTY);

	ColumnDesc FILE_WP_CODE = new ColumnDesc("转档工序编码", ColumnDescDef.CODE);

	ColumnDesc FILE_WP_NAME = new ColumnDesc("转档工序名称", ColumnDescDef.CODE);

	ColumnDesc WP_PROPERTY = new ColumnDesc("工序属性", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(1, "普通");
		col.addMapValue(2, "开料");
		col.addMapValue(3, "内层前处理");
		col.addMapValue(4, "棕化");
		col.addMapValue(5, "预叠");
		col.addMapValue(6, "字符");
		col.addMapValue(7, "成型");
		col.addMapValue(8, "包装");
		col.addMapValue(9, "AOI");
		col.addMapValue(10, "钻孔");
		col.addMapValue(11, "VRS");
		col.addMapValue(12, "电测");
		col.addMapValue(13, "压合");
		col.addMapValue(14, "内层曝光");
		col.addMapValue(15, "外层曝光");
		col.addMapValue(16, "阻焊");
		col.addMapValue(17, "电镀");
		col.addMapValue(18, "沉铜");
	});

	ColumnDesc STACK_TYPE = new ColumnDesc("预叠类型", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "从大到小");
		col.addMapValue(2, "从小到大");
	});

	ColumnDesc CYCLE_OPPORT = new ColumnDesc("周期时机", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "转入");
		col.addMapValue(2, "上机");
		col.addMapValue(3, "下机");
		col.addMapValue(4, "转出");
	});

	ColumnDesc MOLD_TYPE = new ColumnDesc("成型类型", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "工单");
		col.addMapValue(2, "SET");
		col.addMapValue(3, "PCS");
	});

	ColumnDesc BALANCE_UNIT = new ColumnDesc("结存单位", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "PNL");
		col.addMapValue(2, "SET");
		col.addMapValue(3, "PCS");
	});

	ColumnDesc DRILL_OPPORT = new ColumnDesc("自动创建钻针出库单时机", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "转入");
		col.addMapValue(2, "上机");
		col.addMapValue(3, "下机");
		col.addMapValue(4, "转出");
	});

	ColumnDesc GK_OPPORT = new ColumnDesc("自动创建锣刀出库单时机", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "转入");
		col.addMapValue(2, "上机");
		col.addMapValue(3, "下机");
		col.addMapValue(4, "转出");
	});

	ColumnDesc FLAT_OPPORT = new ColumnDesc("自动创建铝片裁切单时机", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "转入");
		col.addMapValue(2, "上机");
		col.addMapValue(3, "下机");
		col.addMapValue(4, "转出");
	});

	ColumnDesc PP_OPPORT = new ColumnDesc("自动创建PP裁切单时机", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "转入");
		col.addMapValue(2, "上机");
		col.addMapValue(3, "下机");
		col.addMapValue(4, "转出");
	});

	ColumnDesc PLATE_OPPORT = new ColumnDesc("自动创建垫板裁切单时机", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "转入");
		col.addMapValue(2, "上机");
		col.addMapValue(3, "下机");
		col.addMapValue(4, "转出");
	});

	ColumnDesc MF_DATE_OPPORT = new ColumnDesc("生成生产日期时机", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "转入");
		col.addMapValue(2, "上机");
		col.addMapValue(3, "下机");
		col.addMapValue(4, "转出");
	});

	ColumnDesc MIXTURE_PATTERN = new ColumnDesc("生产混工单模式", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(1, "禁止混工单");
		col.addMapValue(2, "同产品可混");
		col.addMapValue(3, "同生产配方可混");
	});

	ColumnDesc CAPACITY_TYPE = new ColumnDesc("产能管控类型", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "不管控");
		col.addMapValue(1, "按天管控");
		col.addMapValue(2, "按结存数管控");
	});

	ColumnDesc PNL_QTY = new ColumnDesc("PNL数量", ColumnDescDef.INT);

	ColumnDesc SQUARE_M = new ColumnDesc("面积（平方米）", ColumnDescDef.QTY);

	ColumnDesc NOTIFY_OPPORT = new ColumnDesc("报工时机", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "不报工");
		col.addMapValue(1, "下机");
		col.addMapValue(2, "转出");
	});

	ColumnDesc IS_SCHED = new ColumnDesc("工序排程", ColumnDescDef.BOOL);

	ColumnDesc YIELD_DIM = new ColumnDesc("良率计算维度", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(1, "销售订单");
		col.addMapValue(2, "工单");
	});

	ColumnDesc IS_MTRL_UP = new ColumnDesc("原材料上机", ColumnDescDef.BOOL);

	ColumnDesc IS_MTOOL_UP = new ColumnDesc("工装上机", ColumnDescDef.BOOL);

	ColumnDesc IS_IN_STOCK = new ColumnDesc("成品入库", ColumnDescDef.BOOL);

	ColumnDesc COMPONENT_TYPE = new ColumnDesc("组成类型", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(1, "设备");
		col.addMapValue(2, "设备组");
		col.addMapValue(3, "产线");
	});

	ColumnDesc IS_LASER = new ColumnDesc("镭射", ColumnDescDef.BOOL);

	ColumnDesc DEV_BUFFER_HOUR = new ColumnDesc("设备点检缓冲时间（小时）", ColumnDescDef.QTY);

	ColumnDesc PROD_BUFFER_HOUR = new ColumnDesc("生产点检缓冲时间（小时）", ColumnDescDef.QTY);

	ColumnDesc EMP_LOG_MACHINE = new ColumnDesc("人员上机", ColumnDescDef.BOOL);

	ColumnDesc WP_FLOW_PATTERN = new ColumnDesc("工序过数模式", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(1, "以工单进行过数");
		col.addMapValue(2, "以标签进行过数");
		col.addMapValue(3, "以数量进行过数");
	});

	ColumnDesc FIRST_CREATE_WAY = new ColumnDesc("首件粒度", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "工单");
		col.addMapValue(2, "产品");
	});

	ColumnDesc FIRST_TYPE = new ColumnDesc("首件类型", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "同设备只能做一个首件");
		col.addMapValue(2, "同设备可做多个首件");
	});

	ColumnDesc FIRST_LB_COUNT = new ColumnDesc("达到过数标签数生成首件", ColumnDescDef.INT);

	ColumnDesc IS_IN_WP = new ColumnDesc("入站检验工序", ColumnDescDef.BOOL);

	ColumnDesc IS_OUT_WP = new ColumnDesc("出站检验工序", ColumnDescDef.BOOL);

	ColumnDesc IS_PCB_LAST = new ColumnDesc("末件检验工序", ColumnDescDef.BOOL);

	ColumnDesc IS_PCB_FQC = new ColumnDesc("FQC最终检验工序", ColumnDescDef.BOOL);

	ColumnDesc FQC_CREATE_WAY = new ColumnDesc("FQC最终检验粒度", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "工单");
		col.addMapValue(2, "产品");
	});

	ColumnDesc IS_PCB_OL = new ColumnDesc("制程巡检工序", ColumnDescDef.BOOL);

	ColumnDesc OL_HZ = new ColumnDesc("制程巡检频率", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "月");
		col.addMapValue(2, "周");
		col.addMapValue(3, "天");
		col.addMapValue(4, "自定义");
	});

	ColumnDesc WEEK_DAY = new ColumnDesc("周", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未定义");
		col.addMapValue(1, "周一");
		col.addMapValue(2, "周二");
		col.addMapValue(3, "周三");
		col.addMapValue(4, "周四");
		col.addMapValue(5, "周五");
		col.addMapValue(6, "周六");
		col.addMapValue(7, "周日");
	});

	ColumnDesc OL_TIME = new ColumnDesc("制程巡检时间", ColumnDescDef.CODE);

	// string-keyed value map
	ColumnDesc ALLOW_EXEC_ACTION = new ColumnDesc("允许执行动作", ColumnDescDef.STR_MAX, col ->
	{
		col.addMapValue("1", "转入");
		col.addMapValue("2", "转出");
		col.addMapValue("3", "上机");
		col.addMapValue("4", "下机");
	});

	ColumnDesc IS_WP_STEP = new ColumnDesc("工步", ColumnDescDef.BOOL);

	ColumnDesc NG_ITEM_TYPE = new ColumnDesc("缺陷分类", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "报废");
		col.addMapValue(1, "不良");
	});

	ColumnDesc PCB_MTRL_TYPE = new ColumnDesc("PCB物料类型", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(0, "未分类");
		col.addMapValue(1, "pp");
		col.addMapValue(2, "铜箔");
		col.addMapValue(3, "板材");
		col.addMapValue(4, "油墨");
		col.addMapValue(5, "树脂");
		col.addMapValue(6, "干膜");
		col.addMapValue(7, "垫板");
		col.addMapValue(8, "铝片");
		col.addMapValue(9, "药水");
		col.addMapValue(10, "铜球");
		col.addMapValue(11, "金粉");
		col.addMapValue(12, "铜粉");
		col.addMapValue(13, "金盐");
	});

	ColumnDesc DEDUCTION = new ColumnDesc("扣数", ColumnDescDef.BOOL);

	ColumnDesc PP_LENGTH = new ColumnDesc("PP长度（毫米）", ColumnDescDef.QTY);

	ColumnDesc PP_WIDTH = new ColumnDesc("PP宽度（毫米）", ColumnDescDef.QTY);

	ColumnDesc PP_THICK = new ColumnDesc("PP厚度（微米）", ColumnDescDef.QTY);

	ColumnDesc MTRL_WASTAGE = new ColumnDesc("损耗", ColumnDescDef.QTY);

	ColumnDesc PP_UNIT = new ColumnDesc("PP单位", ColumnDescDef.STAT, col ->
	{
		col.addMapValue(1, "片");
		col.addMapValue(2, "卷");
	});

	ColumnDesc COPPER_LENGTH = new ColumnDesc("铜箔长度（毫米）", ColumnDescDef.QTY);

	ColumnDesc COPPER_WIDTH = new ColumnDesc("铜箔宽度（毫米）", ColumnDescDef.QTY);

	ColumnDesc COPPER_THICK = new ColumnDesc("铜箔厚度（微米）", ColumnDescDef.QTY);

	ColumnDesc INK_COLOUR = new ColumnDesc("油墨颜色", ColumnDescDef.CODE);

	ColumnDesc INK_WAIT_TIME = new ColumnDesc("油墨静置时间（小时）", ColumnDescDef.QTY);

	ColumnDesc OPEN_SHELF_TIME = new ColumnDesc("开罐保质期（小时）", ColumnDescDef.QTY);

	ColumnDesc MAX_VISC = new ColumnDesc("粘度上限", ColumnDescDef.QTY);

	ColumnDesc MIN_VISC = new ColumnDesc("粘度下限", ColumnDescDef.QTY);

	// 板材铜厚（微米）
	ColumnDesc BOARD_COPPER_THICK = new ColumnDesc("板材铜厚（微米）", ColumnDescDef.QTY);

	// 板材长度（毫米）
	ColumnDesc BOARD_LENGTH = new ColumnDesc("板材长度（毫米）", ColumnDescDef.QTY);

	// 板材宽度（毫米）
	ColumnDesc BOARD_WIDTH = new ColumnDesc("板材宽度（毫米）", ColumnDescDef.QTY);

	// 板材厚度（毫米）
	ColumnDesc BOARD_THICK = new ColumnDesc("板材厚度（毫米）", ColumnDescDef.QTY);

	// 树脂回温时间（小时）
	ColumnDesc RESIN_TEMP_DPART = new ColumnDesc("树脂回温时间（小时）", ColumnDescDef.QTY);

	// 树脂最大回温次数
	ColumnDesc RESIN_TEMP_TIMES = new ColumnDesc("树脂最大回温次数", ColumnDescDef.INT);

	// 树脂最小冷冻时间（分钟）
	ColumnDesc RESIN_COOL_DPART = new ColumnDesc("树脂最小冷冻时间（分钟）", ColumnDescDef.QTY);

	// 回冰次数
	ColumnDesc FROZEN_QTY = new ColumnDesc("回冰次数", ColumnDescDef.INT);

	// 解冻时间（小时）
	ColumnDesc THAW_TIME = new ColumnDesc("解冻时间（小时）", ColumnDescDef.QTY);

	// 干膜长度（英尺）
	ColumnDesc FILM_LENGTH = new ColumnDesc("干膜长度（英尺）", ColumnDescDef.QTY);

	// 干膜宽度（英寸）
	ColumnDesc FILM_WIDTH = new ColumnDesc("干膜宽度（英寸）", ColumnDescDef.QTY);

	// 干膜厚度（微米）
	ColumnDesc FILM_THICK = new ColumnDesc("干膜厚度（微米）", ColumnDescDef.QTY);

	// 垫板长度（毫米）
	ColumnDesc PLATE_LENGTH = new ColumnDesc("垫板长度（毫米）", ColumnDescDef.QTY);

	// 垫板宽度（毫米）
	ColumnDesc PLATE_WIDTH = new ColumnDesc("垫板宽度（毫米）", ColumnDescDef.QTY);

	// 铝片长度（毫米）
	ColumnDesc FLAKE_LENGTH = new ColumnDesc("铝片长度（毫米）", ColumnDescDef.QTY);

	// 铝片宽度（毫米）
	ColumnDesc FLAKE_WIDTH = new ColumnDesc("铝片宽度（毫米）", ColumnDescDef.QTY);

	// 掉板数量
	ColumnDesc FALL_QTY = new ColumnDesc("掉板数量", ColumnDescDef.QTY);

	// 停线类型编码
	ColumnDesc SL_TYPE_CODE = new ColumnDesc("停线类型编码", ColumnDescDef.CODE);

	// 停线类型名称
	ColumnDesc SL_TYPE_NAME = new ColumnDesc("停线类型名称", ColumnDescDef.NAME);

	// 干燥级别编码
	ColumnDesc DRY_LV_CODE = new ColumnDesc("干燥级别编码", ColumnDescDef.CODE);

	// 干燥级别名称
	ColumnDesc DRY_LV_NAME = new ColumnDesc("干燥级别名称", ColumnDescDef.NAME);

	// 单位
	ColumnDesc DRY_EX_UNIT = new ColumnDesc("单位", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(1, "小时");
		c.addMapValue(2, "年");
	});

	// 可暴露时间
	ColumnDesc DRY_EX_TM = new ColumnDesc("可暴露时间", ColumnDescDef.QTY);

	// 可暴露时间(小时)
	ColumnDesc DRY_EX_RTM = new ColumnDesc("可暴露时间(小时)", ColumnDescDef.QTY);

	// 烘烤条件代码
	ColumnDesc DRY_BE_ID = new ColumnDesc("烘烤条件代码", ColumnDescDef.CODE);

	// 烘烤温度
	ColumnDesc DRY_BX_TE = new ColumnDesc("烘烤温度", ColumnDescDef.QTY);

	// 烘烤时间(小时)
	ColumnDesc DRY_BE_TM = new ColumnDesc("烘烤时间(小时)", ColumnDescDef.QTY);

	// 注塑物料类型
	ColumnDesc PLS_MTRL_TYPE = new ColumnDesc("注塑物料类型", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(0, "未分类");
		c.addMapValue(1, "树脂");
		c.addMapValue(2, "色母料");
		c.addMapValue(3, "水口料");
	});

	// 产品颜色
	ColumnDesc PLS_COLOUR = new ColumnDesc("产品颜色", ColumnDescDef.NAME);

	// 混穴生产
	ColumnDesc IS_PLS_MP = new ColumnDesc("混穴生产", ColumnDescDef.BOOL);

	// 干燥
	ColumnDesc IS_PLS_DRY = new ColumnDesc("干燥", ColumnDescDef.BOOL);

	// 模具特殊分类
	ColumnDesc PLS_MT_TYPE = new ColumnDesc("模具特殊分类", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(0, "常规");
		c.addMapValue(1, "双色模");
		c.addMapValue(2, "一模多种");
	});

	// 吨位上限
	ColumnDesc TONNAGE_UP = new ColumnDesc("吨位上限", ColumnDescDef.QTY);

	// 吨位下限
	ColumnDesc TONNAGE_LOW = new ColumnDesc("吨位下限", ColumnDescDef.QTY);

	// 重量
	ColumnDesc MT_WEIGHT = new ColumnDesc("重量", ColumnDescDef.QTY);

	// 成型周期
	ColumnDesc CYCLE_TIME = new ColumnDesc("成型周期", ColumnDescDef.QTY);

	// 模穴数
	ColumnDesc CAVITY_QTY = new ColumnDesc("模穴数", ColumnDescDef.QTY);

	// 型番
	ColumnDesc MODLE_NUMBER = new ColumnDesc("型番", ColumnDescDef.CODE);

	// 责任类型
	ColumnDesc RPB_TYPE = new ColumnDesc("责任类型", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(1, "生产");
		c.addMapValue(2, "品质");
		c.addMapValue(3, "工程");
	});

	// 锁模力(吨)
	ColumnDesc CLAMP_FORCE = new ColumnDesc("锁模力(吨)", ColumnDescDef.QTY);

	// 操作模式
	ColumnDesc PLS_OM = new ColumnDesc("操作模式", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(0, "手动");
		c.addMapValue(1, "半自动");
		c.addMapValue(2, "全自动");
	});

	// 注塑机类型
	ColumnDesc PLS_MD_TYPE = new ColumnDesc("注塑机类型", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(1, "单色注塑机");
		c.addMapValue(2, "双色注塑机");
	});

	// 上料管控料桶
	ColumnDesc IS_LD = new ColumnDesc("上料管控料桶", ColumnDescDef.BOOL);

	// 模厚范围(毫米)
	ColumnDesc THK_RANGE = new ColumnDesc("模厚范围(毫米)", ColumnDescDef.CODE);

	// 容模量宽*高(毫米)
	ColumnDesc CAPACITY = new ColumnDesc("容模量宽*高(毫米)", ColumnDescDef.CODE);

	// 开模行程(毫米)
	ColumnDesc OPENING_STROKE = new ColumnDesc("开模行程(毫米)", ColumnDescDef.QTY);

	// 螺杆直径(毫米)
	ColumnDesc SCREW_DIAMETER = new ColumnDesc("螺杆直径(毫米)", ColumnDescDef.QTY);

	// 胶量(克)
	ColumnDesc RESIN_CONTENT = new ColumnDesc("胶量(克)", ColumnDescDef.QTY);

	// 子模编码
	ColumnDesc SUBMODEL_CODE = new ColumnDesc("子模编码", ColumnDescDef.CODE);

	// 子模名称
	ColumnDesc SUBMODEL_NAME = new ColumnDesc("子模名称", ColumnDescDef.NAME);

	// 模穴编码
	ColumnDesc CAVITY_CODE = new ColumnDesc("模穴编码", ColumnDescDef.CODE);

	// 模穴名称
	ColumnDesc CAVITY_NAME = new ColumnDesc("模穴名称", ColumnDescDef.NAME);

	// 料斗编码
	ColumnDesc HOPPER_CODE = new ColumnDesc("料斗编码", ColumnDescDef.CODE);

	// 料斗名称
	ColumnDesc HOPPER_NAME = new ColumnDesc("料斗名称", ColumnDescDef.NAME);

	// 采集时机
	ColumnDesc COLLECT_OPPORT = new ColumnDesc("采集时机", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(1, "转入");
		c.addMapValue(2, "上机");
		c.addMapValue(3, "下机");
		c.addMapValue(4, "转出"); 
	});

	// 采集类型
	ColumnDesc COLLECT_TYPE = new ColumnDesc("采集类型", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(1, "字符");
		c.addMapValue(2, "日期");
		c.addMapValue(3, "数字");
	});

	// 工单锁定
	ColumnDesc MO_LOCK = new ColumnDesc("工单锁定", ColumnDescDef.BOOL);

	// 初始PCS数量
	ColumnDesc INIT_PCS_QTY = new ColumnDesc("初始PCS数量", ColumnDescDef.QTY);

	// 初始SET数量
	ColumnDesc INIT_SET_QTY = new ColumnDesc("初始SET数量", ColumnDescDef.QTY);

	// 初始PNL数量
	ColumnDesc INIT_PNL_QTY = new ColumnDesc("初始PNL数量", ColumnDescDef.QTY);

	// 结存工单工艺工序代码
	ColumnDesc BLE_MO_TPWP_ID = new ColumnDesc("结存工单工艺工序代码", ColumnDescDef.CODE);

	// 结存工序编码
	ColumnDesc BlE_WP_CODE = new ColumnDesc("结存工序编码", ColumnDescDef.CODE);

	// 报废PCS数量
	ColumnDesc SCRAP_PCS_QTY = new ColumnDesc("报废PCS数量", ColumnDescDef.QTY);

	// 报废SET数量
	ColumnDesc SCRAP_SET_QTY = new ColumnDesc("报废SET数量", ColumnDescDef.QTY);

	// 报废PNL数量
	ColumnDesc SCRAP_PNL_QTY = new ColumnDesc("报废PNL数量", ColumnDescDef.QTY);

	// 周期编码
	ColumnDesc CYCLE_CODE = new ColumnDesc("周期编码", ColumnDescDef.CODE);

	// 分摊比例（%）
	ColumnDesc SHARE_RATIO = new ColumnDesc("分摊比例（%）", ColumnDescDef.INT);

	// 检验单编码
	ColumnDesc CL_CODE = new ColumnDesc("检验单编码", ColumnDescDef.CODE);

	// 送检数量
	ColumnDesc SD_MQTY = new ColumnDesc("送检数量", ColumnDescDef.QTY);

	// 检验人
	ColumnDesc CL_USER = new ColumnDesc("检验人", ColumnDescDef.CODE);

	// 检验时间
	ColumnDesc CL_DATE = new ColumnDesc("检验时间", ColumnDescDef.DATE);

	// MRB评审
	ColumnDesc IS_MRB = new ColumnDesc("MRB评审", ColumnDescDef.BOOL);

	// 包装个数
	ColumnDesc PACK_CNT = new ColumnDesc("包装个数", ColumnDescDef.INT);

	// 送检来源单据编码
	ColumnDesc SD_TRX_CODE = new ColumnDesc("送检来源单据编码", ColumnDescDef.CODE);

	// 送检来源单据行号
	ColumnDesc SD_TRX_SEQ = new ColumnDesc("送检来源单据行号", ColumnDescDef.INT64);

	// 送检工序编码
	ColumnDesc SD_WP_CODE = new ColumnDesc("送检工序编码", ColumnDescDef.CODE);

	// 检验工序编码
	ColumnDesc QC_WP_CODE = new ColumnDesc("检验工序编码", ColumnDescDef.CODE);

	// 第几次巡检
	ColumnDesc OL_COUNT = new ColumnDesc("第几次巡检", ColumnDescDef.INT);

	// 巡检小时
    ColumnDesc OL_HPART = new ColumnDesc("巡检小时", ColumnDescDef.QTY);

    // 巡检数量
    ColumnDesc OL_QPART = new ColumnDesc("巡检数量", ColumnDescDef.QTY);

    // 巡检数量
	ColumnDesc OL_TQTY = new ColumnDesc("巡检数量", ColumnDescDef.QTY);

	// 报废总数量
	ColumnDesc SSCRAP_QTY = new ColumnDesc("报废总数量", ColumnDescDef.QTY);

	// 确定不合格总数量
	ColumnDesc SSNG_QTY = new ColumnDesc("确定不合格总数量", ColumnDescDef.QTY);

	// 不良品仓库编码
	ColumnDesc BAD_STORE_CODE = new ColumnDesc("不良品仓库编码", ColumnDescDef.CODE);

	// 已审核
	ColumnDesc IS_AUDIT = new ColumnDesc("已审核", ColumnDescDef.BOOL);

	// 送检人
	ColumnDesc SD_USER = new ColumnDesc("送检人", ColumnDescDef.CODE);

	// 送检时间
	ColumnDesc SD_DATE = new ColumnDesc("送检时间", ColumnDescDef.DATE);

	// 退回人
	ColumnDesc UNSD_USER = new ColumnDesc("退回人", ColumnDescDef.CODE);

	// 退回时间
	ColumnDesc UNSD_DATE = new ColumnDesc("退回时间", ColumnDescDef.DATE);

	// 检验交易
	ColumnDesc IS_QCTRX = new ColumnDesc("检验交易", ColumnDescDef.BOOL);

	// 班次时间
	ColumnDesc SHIFT_TIME = new ColumnDesc("班次时间", ColumnDescDef.CODE);

	// 检验状态
	ColumnDesc CL_STAT = new ColumnDesc("检验状态", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(0, "制单");
		c.addMapValue(1, "待检");
		c.addMapValue(2, "检验中");
		c.addMapValue(3, "已检");
	});

	// 检验结果
	ColumnDesc CL_RS = new ColumnDesc("检验结果", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(0, "未知");
		c.addMapValue(1, "合格");
		c.addMapValue(2, "不合格");
	});

	// 抽样方案编码
	ColumnDesc SPL_SCH_CODE = new ColumnDesc("抽样方案编码", ColumnDescDef.CODE);

	// 抽样方案名称
	ColumnDesc SPL_SCH_NAME = new ColumnDesc("抽样方案名称", ColumnDescDef.NAME);

	// 检验标准
	ColumnDesc SPL_STD = new ColumnDesc("检验标准", ColumnDescDef.STR_MAX);

	// 抽样数量
	ColumnDesc SPL_SQTY =  new ColumnDesc("抽样数量", ColumnDescDef.QTY);

	// 现象描述/测试结果
	ColumnDesc QC_VALUE = new ColumnDesc("现象描述/测试结果", ColumnDescDef.STR_MAX);

	// 缺陷数量
	ColumnDesc SPL_NGQTY =  new ColumnDesc("缺陷数量", ColumnDescDef.INT);

	// 异常处理意见
	ColumnDesc QC_DEAL_SOL = new ColumnDesc("异常处理意见", ColumnDescDef.STR_MAX);

	// 责任人
	ColumnDesc RSP_USER = new ColumnDesc("责任人", ColumnDescDef.CODE);

	// 测试结果K1
	ColumnDesc KVALUE1 = new ColumnDesc("测试结果K1", ColumnDescDef.QTY);

	// 测试结果K2
	ColumnDesc KVALUE2 = new ColumnDesc("测试结果K2", ColumnDescDef.QTY);

	// 测试结果F
	ColumnDesc FVALUE = new ColumnDesc("测试结果F", ColumnDescDef.QTY);

	// 检验系数K
	ColumnDesc QC_KVALUE = new ColumnDesc("检验系数K", ColumnDescDef.QTY);

	// 检验系数F
	ColumnDesc QC_FVALUE = new ColumnDesc("检验系数F", ColumnDescDef.QTY);

	// 组合子物料编码
	ColumnDesc SUB_MTRL_CODE = new ColumnDesc("组合子物料编码", ColumnDescDef.CODE);

	// 检验过程备注
	ColumnDesc PROC_REMARK = new ColumnDesc("检验过程备注", ColumnDescDef.STR_MAX);

	// 检验结果
	ColumnDesc SPL_ITEM_RS = new ColumnDesc("检验结果", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(0, "未知");
		c.addMapValue(1, "合格");
		c.addMapValue(2, "不合格");
	});

	// 工序生产状态
	ColumnDesc PCB_WP_STAT = new ColumnDesc("工序生产状态", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(0, "队列");
		c.addMapValue(1, "转入");
		c.addMapValue(2, "上机");
		c.addMapValue(3, "下机");
		c.addMapValue(4, "转出");
	});

	// 线边仓
	ColumnDesc IS_LINE_EDGE = new ColumnDesc("线边仓", ColumnDescDef.BOOL);

	// 盘料行数
	ColumnDesc ROW_NUM = new ColumnDesc("盘料行数", ColumnDescDef.INT);

	// 盘料列数
	ColumnDesc COL_NUM = new ColumnDesc("盘料列数", ColumnDescDef.INT);

	/* 物料、BOM、工单用料 */
	ColumnDesc SKU_CODE = new ColumnDesc("物料SKU", ColumnDescDef.CODE);
	ColumnDesc MAIN_CODE = new ColumnDesc("主料编码", ColumnDescDef.CODE);
	ColumnDesc IS_MAIN = new ColumnDesc("是否主料", ColumnDescDef.BOOL);
	ColumnDesc DOSAGE = new ColumnDesc("用量", ColumnDescDef.QTY);
	ColumnDesc POINT_STR = new ColumnDesc("位号", ColumnDescDef.STR_MAX);
	ColumnDesc BOM_ID = new ColumnDesc("BOMID", ColumnDescDef.CODE);
	ColumnDesc BOM_VER = new ColumnDesc("BOM版本", ColumnDescDef.CODE);
	ColumnDesc MBOM_VER = new ColumnDesc("MBOM版本", ColumnDescDef.CODE);
	ColumnDesc BOM_LEVEL = new ColumnDesc("层级", ColumnDescDef.INT);
	ColumnDesc MTRL_SEQ = new ColumnDesc("组件序号", ColumnDescDef.CODE);
	ColumnDesc LOTNO = new ColumnDesc("批号", ColumnDescDef.CODE);
	ColumnDesc RO_CODE = new ColumnDesc("出库单号", ColumnDescDef.CODE);

	/* 产能 */
	ColumnDesc STD_CY_CODE = new ColumnDesc("产能编码", ColumnDescDef.CODE);
	ColumnDesc CY_PNUM = new ColumnDesc("人数", ColumnDescDef.INT);
	ColumnDesc STD_CY = new ColumnDesc("标准产能", ColumnDescDef.QTY);
	ColumnDesc REA_CY = new ColumnDesc("实际产能", ColumnDescDef.QTY);

	/* LPN登记、打印、使用 */
	ColumnDesc LPN_MD_CODE = new ColumnDesc("容器型号编码", ColumnDescDef.CODE);
	ColumnDesc LPN_QTY = new ColumnDesc("LPN数量", ColumnDescDef.QTY);
	ColumnDesc MTRL_QTYS = new ColumnDesc("物料数量", ColumnDescDef.QTY);
	ColumnDesc LPN_PKG_CAP = new ColumnDesc("包装容量", ColumnDescDef.QTY);
	ColumnDesc BS_PACK_REG_NUM = new ColumnDesc("包装登记数量", ColumnDescDef.INT);
	ColumnDesc IS_RMA = new ColumnDesc("是否RMA", ColumnDescDef.BOOL);
	ColumnDesc IS_PRINT = new ColumnDesc("是否已打印", ColumnDescDef.BOOL);
	ColumnDesc PRINT_BY = new ColumnDesc("打印人", ColumnDescDef.CODE);
	ColumnDesc PRINT_DATE = new ColumnDesc("打印时间", ColumnDescDef.DATE);
	ColumnDesc PRINT_CN = new ColumnDesc("打印次数", ColumnDescDef.INT);
	ColumnDesc IS_LPN_USED = new ColumnDesc("是否已使用", ColumnDescDef.BOOL);
	ColumnDesc USED_BY = new ColumnDesc("使用人", ColumnDescDef.CODE);
	ColumnDesc USED_DATE = new ColumnDesc("使用时间", ColumnDescDef.DATE);

	/* 备件、设备 */
	ColumnDesc SPARE_CODE = new ColumnDesc("备件编码", ColumnDescDef.CODE);
	ColumnDesc SPARE_NAME = new ColumnDesc("备件名称", ColumnDescDef.NAME);
	ColumnDesc FED_BIND_FLG = new ColumnDesc("绑定标识", ColumnDescDef.CODE);
	ColumnDesc IS_SICK = new ColumnDesc("是否抽检", ColumnDescDef.BOOL);

	/* 仓储设备、巷道、层 */
	ColumnDesc SWH_DEV_NAME = new ColumnDesc("仓储设备名称", ColumnDescDef.NAME);
	ColumnDesc SWH_ROADWAY_CODE = new ColumnDesc("巷道编码", ColumnDescDef.CODE);
	ColumnDesc SWH_ROADWAY_NAME = new ColumnDesc("巷道名称", ColumnDescDef.NAME);
	ColumnDesc SWHAPI_URL = new ColumnDesc("接口地址", ColumnDescDef.STR_MAX);
	ColumnDesc SWHAPI_KEY = new ColumnDesc("接口密钥", ColumnDescDef.NAME);
	ColumnDesc CRT_STORELOC_RULE = new ColumnDesc("库位生成规则", ColumnDescDef.STR_MAX);
	ColumnDesc SWH_DEVLAYER_GRP = new ColumnDesc("层组", ColumnDescDef.INT);
	ColumnDesc SWH_DEVLINK_GRP = new ColumnDesc("联动组", ColumnDescDef.CODE);
	ColumnDesc SHWLOC_SIZE = new ColumnDesc("储位尺寸", ColumnDescDef.QTY);
	ColumnDesc SHWLOC_NUM = new ColumnDesc("储位数量", ColumnDescDef.INT);
	ColumnDesc SHW_SORT = new ColumnDesc("排序", ColumnDescDef.INT);
	/* 生成库位的参数（不存库） */
	ColumnDesc PREVIEW = new ColumnDesc("预览", ColumnDescDef.BOOL);
	ColumnDesc FIRST_NUMBER = new ColumnDesc("起始号", ColumnDescDef.INT);
	ColumnDesc SPACING = new ColumnDesc("间隔", ColumnDescDef.INT);
	ColumnDesc CONNECTOR1 = new ColumnDesc("连接符1", ColumnDescDef.CODE);
	ColumnDesc CONNECTOR2 = new ColumnDesc("连接符2", ColumnDescDef.CODE);
	ColumnDesc SERIALNUMBER = new ColumnDesc("流水号位数", ColumnDescDef.INT);

	/* 用户数据权限标识（不存库） */
	ColumnDesc STORE_POWER_FLAG = new ColumnDesc("仓库权限", ColumnDescDef.BOOL);
	ColumnDesc PL_POWER_FLAG = new ColumnDesc("产线权限", ColumnDescDef.BOOL);
	ColumnDesc MTRL_POWER_FLAG = new ColumnDesc("物料权限", ColumnDescDef.BOOL);
	ColumnDesc WP_POWER_FLAG = new ColumnDesc("工序权限", ColumnDescDef.BOOL);
	ColumnDesc DEV_POWER_FLAG = new ColumnDesc("设备权限", ColumnDescDef.BOOL);
}
