package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Shared column definitions for this module. Each constant is built once, when the interface is
 * first initialized, and every class that uses it sees the same instance. Map keys are the codes
 * for each value, and labels go next to them.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {
	/**
	 * The durations from here to LB_MIN_EW_DPART are in minutes and use the QTY type, not INT.
	 */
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
	/**
	 * Only 1 (working day) and 2 (rest day) are mapped. 0 has no label.
	 */
	public final static ColumnDesc CAL_DTYPE = new ColumnDesc("日期类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "工作日");
		column.addMapValue(2, "休息日");
	});
	
	public final static ColumnDesc WORKOT_CODE = new ColumnDesc("加班编码", ColumnDescDef.CODE);
	/**
	 * Uses the same object types, 1 to 4, as LV_OBJ_TYPE. The two are defined separately and must
	 * be kept matching by hand.
	 */
	public final static ColumnDesc OT_OBJ_TYPE = new ColumnDesc("加班对象类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "车间");
		column.addMapValue(2, "产线");
		column.addMapValue(3, "工位");
		column.addMapValue(4, "仓库");
	});
	public final static ColumnDesc OT_OBJ_CODE = new ColumnDesc("对象编码", ColumnDescDef.CODE);
	public final static ColumnDesc OT_DATE = new ColumnDesc("日期", ColumnDescDef.DATE);
	public final static ColumnDesc OT_CASE = new ColumnDesc("加班原因", ColumnDescDef.REMARK);
	/**
	 * Uses the same keys as LV_AUDIT_STAT: 0 while drafting, 1 once submitted, 2 once audited. The
	 * two are separate instances, so a change to one must be made to the other to keep them
	 * matching.
	 */
	public final static ColumnDesc OT_AUDIT_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "制单中");
		column.addMapValue(1, "已提交");
		column.addMapValue(2, "已审核");
	});
	
	/**
	 * Uses the same source keys as LV_SRC_TYPE: 1 for manual entry, 2 for a third party.
	 */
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
	
	/**
	 * Start and end times are typed CODE, not DATE, while OT_DATE holds the day.
	 */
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
	/**
	 * The level rises with severity: 0 is minor, 1 is major, 2 is fatal.
	 */
	public final static ColumnDesc NG_LEVEL = new ColumnDesc("缺陷等级", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "一般");
		column.addMapValue(1, "重大");
		column.addMapValue(2, "致命");
	});
	public final static ColumnDesc NG_ACC_CODE = new ColumnDesc("责任归属编码", ColumnDescDef.CODE);
	public final static ColumnDesc NG_ACC_NAME = new ColumnDesc("责任归属名称", ColumnDescDef.NAME);
	
	public final static ColumnDesc SPL_PRJ_CODE = new ColumnDesc("检验项目编码", ColumnDescDef.CODE);
	public final static ColumnDesc SPL_PRJ_NAME = new ColumnDesc("检验项目名称", ColumnDescDef.NAME);
	/**
	 * The keys jump from 1 to 10, so the values are not a continuous range. Code that loops from 0
	 * to a maximum, or checks for one, would skip "其它" (other).
	 */
	public final static ColumnDesc SPL_PRJ_TYPE = new ColumnDesc("分类", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "物料");
		column.addMapValue(1, "胶水");
		column.addMapValue(10, "其它");
	});
	public final static ColumnDesc SPL_PRJ_CODE_SRC = new ColumnDesc("上级检验项目编码", ColumnDescDef.CODE);
	
	
	public final static ColumnDesc SL_NAME = new ColumnDesc("保质期方案名称", ColumnDescDef.NAME);
	/**
	 * Shelf life values are in days. SL_TIMES counts from 1 up to MAX_REVIEW_TIMES.
	 */
	public final static ColumnDesc SHELF_LIFE = new ColumnDesc("保质期（天）", ColumnDescDef.INT);
	public final static ColumnDesc MAX_REVIEW_TIMES = new ColumnDesc("最大超期复检次数", ColumnDescDef.INT);
	public final static ColumnDesc SL_TIMES = new ColumnDesc("第几次超期复检", ColumnDescDef.INT);
	public final static ColumnDesc RV_SHELF_LIFE = new ColumnDesc("复检保质期（天）", ColumnDescDef.INT);
	
	
	public final static ColumnDesc EXCE_TYPE_CODE = new ColumnDesc("异常类型编码", ColumnDescDef.CODE);
	public final static ColumnDesc EXCE_TYPE_NAME = new ColumnDesc("异常类型名称", ColumnDescDef.NAME);
	public final static ColumnDesc PARENT_EXCE_TYPE_ID = new ColumnDesc("父异常类型编码", ColumnDescDef.CODE);
	/**
	 * The keys 1 to 4 are followed by 20 for "其它异常" (other exception). A new class can go between
	 * 4 and 20 without renumbering what is already there.
	 */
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
	
	/**
	 * Each key from 1 to 9 stands for one control action: stop the device, release automatically,
	 * ignore, block the label from moving on, or one of several notification channels.
	 */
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
	/**
	 * Not to be confused with EXCE_CLASS above. This column holds only 1 (fixed item) or 2
	 * (user-defined item), and the keys do not match.
	 */
	public final static ColumnDesc EXCE_CLAS = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "固定项");
		column.addMapValue(2, "自定义项");
	});
	
	/**
	 * The only INT64 column here. It can hold sequence numbers beyond the INT range.
	 */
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
	
	/**
	 * Unlike the STAT columns, this one is typed CODE and its keys are the strings "1" to "5". A
	 * lookup with the integer 1 will not match these keys.
	 */
	public final static ColumnDesc PRODUCT_CLASS = new ColumnDesc("适用类别", ColumnDescDef.CODE, column -> {
		column.addMapValue("1", "通用类");
		column.addMapValue("2", "SMT类");
		column.addMapValue("3", "非IMS类");
		column.addMapValue("4", "PCB类");
		column.addMapValue("5", "机加类");
	});
	public final static ColumnDesc PHASE_PRM_VALUE = new ColumnDesc("策略值",ColumnDescDef.REMARK);
	/**
	 * These are typed REMARK, while EXCE_NAME_KEY uses MESSAGE_KEY.
	 */
	public final static ColumnDesc PHASE_PRM_NAME_KEY = new ColumnDesc("策略名称",ColumnDescDef.REMARK);
	public final static ColumnDesc PHASE_PRM_DESC_KEY = new ColumnDesc("策略描述",ColumnDescDef.REMARK);
	public final static ColumnDesc SKU_NAME = new ColumnDesc("SKU名称", ColumnDescDef.NAME);
}
