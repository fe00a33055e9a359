package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Fields in an interface are implicitly public static final. A field named like one in
 * CoreColumnDescDef would hide the inherited one for code that reads it through this interface.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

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
		// The codes are 1 for hours and 2 for years, and 0 has no label. DRY_EX_TM has no unit in
		// its label, while DRY_EX_RTM is labelled in hours.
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
		// Each label is keyed by its integer, so moving a number moves its label with it. Here 0
		// is the unclassified default, and 1 to 3 are the material kinds.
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
		// 0 is the regular case, and 1 and 2 are the two special mould kinds.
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
		// These codes start at 1, so 0 has no label here, unlike the maps that use 0 as a default.
		c.addMapValue(1, "生产");
		c.addMapValue(2, "品质");
		c.addMapValue(3, "工程");
	});

	// 锁模力(吨)
	ColumnDesc CLAMP_FORCE = new ColumnDesc("锁模力(吨)", ColumnDescDef.QTY);

	// 操作模式
	ColumnDesc PLS_OM = new ColumnDesc("操作模式", ColumnDescDef.STAT, (c) -> {
		// The codes rise with the degree of automation, from 0 for manual to 2 for fully
		// automatic.
		c.addMapValue(0, "手动");
		c.addMapValue(1, "半自动");
		c.addMapValue(2, "全自动");
	});

	// 注塑机类型
	ColumnDesc PLS_MD_TYPE = new ColumnDesc("注塑机类型", ColumnDescDef.STAT, (c) -> {
		// 1 is a single-colour press and 2 a two-colour press, and 0 has no label.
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
		// Codes 1 to 4 carry the same labels as the matching PCB_WP_STAT codes, which also has 0
		// for the queue. Renumbering one map without the other breaks that match.
		c.addMapValue(1, "转入");
		c.addMapValue(2, "上机");
		c.addMapValue(3, "下机");
		c.addMapValue(4, "转出"); 
	});

	// 采集类型
	ColumnDesc COLLECT_TYPE = new ColumnDesc("采集类型", ColumnDescDef.STAT, (c) -> {
		// This sets the kind of value collected: 1 for text, 2 for a date and 3 for a number.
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
		// The codes rise in the order of the labelled stages, from 0 for drafted to 3 for
		// inspected.
		c.addMapValue(0, "制单");
		c.addMapValue(1, "待检");
		c.addMapValue(2, "检验中");
		c.addMapValue(3, "已检");
	});
	
	// 检验结果
	ColumnDesc CL_RS = new ColumnDesc("检验结果", ColumnDescDef.STAT, (c) -> {
		// 0 means the result is not yet known rather than a failure. SPL_ITEM_RS uses the same
		// three codes.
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
		// This map repeats CL_RS code for code: 0 unknown, 1 pass, 2 fail. A change to one should
		// be made to the other.
		c.addMapValue(0, "未知");
		c.addMapValue(1, "合格");
		c.addMapValue(2, "不合格");
	});
	
	// 工序生产状态
	ColumnDesc PCB_WP_STAT = new ColumnDesc("工序生产状态", ColumnDescDef.STAT, (c) -> {
		// These codes reuse 1 to 4 with the same labels as COLLECT_OPPORT and add 0 for the queue.
		// Keep the two maps in step if either is renumbered.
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

}
