package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Interface fields are implicitly public static final, so each descriptor is one shared constant.
 * In a STAT column the number passed to addMapValue is the key and the text is its label.
 * Renumbering a key changes the meaning of any value already keyed by it.
 */
public interface BsColumnDescDef extends CoreColumnDescDef
{
	ColumnDesc PCS_AREA_M = new ColumnDesc("PCS面积(平方米)", ColumnDescDef.QTY);
	/**
	 * These three ratios describe one panel layout. For example, with 1PNL=2SET and 1SET=4PCS,
	 * each panel holds 2 × 4 = 8 PCS.
	 */
	ColumnDesc PNL_PCS_QTY = new ColumnDesc("1PNL=?PCS", ColumnDescDef.INT);
	ColumnDesc SET_PCS_QTY = new ColumnDesc("1SET=?PCS", ColumnDescDef.INT);
	ColumnDesc PNL_SET_QTY = new ColumnDesc("1PNL=?SET", ColumnDescDef.INT);
	/**
	 * 0 is a real type here (一般) and not 未定义.
	 */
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
	/**
	 * Codes start at 1, so 0 has no label. The same holds for WP_PROPERTY, MIXTURE_PATTERN,
	 * YIELD_DIM, COMPONENT_TYPE, WP_FLOW_PATTERN and PP_UNIT.
	 */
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
	/**
	 * The label puts the value in percent, so 98.5 means 98.5%, not 0.985.
	 */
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
	/**
	 * CYCLE_OPPORT and the six *_OPPORT sets below each build their own identical 0–4 map. Editing
	 * one leaves the others unchanged, so keep them aligned by hand.
	 */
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
	/**
	 * This set keeps 0 for 不报工, and 1 and 2 for 下机 and 转出, so its numbers line up with none of the
	 * *_OPPORT sets.
	 */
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
	/**
	 * The week runs Monday = 1 to Sunday = 7, the same as java.time.DayOfWeek.getValue().
	 * java.util.Calendar differs there, with SUNDAY = 1. Here 0 is 未定义.
	 */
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
	/**
	 * The inspection time is typed as CODE, so it holds text rather than a time value.
	 */
	ColumnDesc OL_TIME = new ColumnDesc("制程巡检时间", ColumnDescDef.CODE);
	// string-keyed value map
	ColumnDesc ALLOW_EXEC_ACTION = new ColumnDesc("允许执行动作", ColumnDescDef.STR_MAX, col ->
	{
		// The numbering here differs from the *_OPPORT sets: "2" is 转出 and "4" is 下机, while in
		// those sets 2 is 上机 and 4 is 转出. Do not copy codes between them.
		col.addMapValue("1", "转入");
		col.addMapValue("2", "转出");
		col.addMapValue("3", "上机");
		col.addMapValue("4", "下机");
	});
	ColumnDesc IS_WP_STEP = new ColumnDesc("工步", ColumnDescDef.BOOL);
	/**
	 * 0 is a real category here (报废), not an undefined marker as in most other sets.
	 */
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
	/**
	 * Lengths and widths are in millimetres and thickness is in micrometres. For example, 0.1 mm
	 * is entered as 100.
	 */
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
}
