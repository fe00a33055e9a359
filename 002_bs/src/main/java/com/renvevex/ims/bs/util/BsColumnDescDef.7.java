package com.renvevex.ims.bs.util;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 基础设施列名称定义与统一描述
 */
public interface BsColumnDescDef extends CoreColumnDescDef {
	/**
	 * Codes here start at 1, unlike most STAT columns below, which start at 0. The integers are
	 * the keys the labels are looked up by, so renumbering relabels values already held.
	 */
	ColumnDesc LPN_CRS_TYPE = new ColumnDesc("容器混装模式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "不管控");
		column.addMapValue(2, "单一物料");
		column.addMapValue(3, "指定物料");
	});
	/**
	 * Bare CODE, INT and INT64 are constants inherited through CoreColumnDescDef. Every field here
	 * is implicitly public static final.
	 */
	ColumnDesc DC =new ColumnDesc("D/C", CODE);
	ColumnDesc LOTNO =new ColumnDesc("生产批次", CODE);//生产批次
	ColumnDesc MTRL_QTYS = new ColumnDesc("物料总数量", ColumnDescDef.QTY);//物料总数量
	ColumnDesc AUTO_BOX_CODE = new ColumnDesc("自动生成箱号", ColumnDescDef.BOOL);//自动生成箱号
	ColumnDesc AUTO_PRINT_BOX_LABEL = new ColumnDesc("自动打印箱号标签", ColumnDescDef.BOOL);//自动打印箱号标签
	ColumnDesc AUTO_OFF_BOX_MTRL_QTYS = new ColumnDesc("自动关箱物料数量", ColumnDescDef.QTY);//自动关箱物料数量
	ColumnDesc AUTO_OFF_LPN_QTY = new ColumnDesc("自动关箱LPN个数", ColumnDescDef.QTY);//自动关箱LPN个数
	ColumnDesc BOXED_MTRL_QTYS = new ColumnDesc("已装箱物料数量", ColumnDescDef.QTY);//已装箱物料数量
	ColumnDesc BOXED_LPN_QTY = new ColumnDesc("已装箱LPN个数", ColumnDescDef.QTY);//已装箱LPN个数
	ColumnDesc LPN_QTY = new ColumnDesc("数量", ColumnDescDef.QTY);//容器上物料的数量
	ColumnDesc SKU_CODE = new ColumnDesc("SKU编码", ColumnDescDef.CODE);//SKU编码

	ColumnDesc IS_PRINT = new ColumnDesc("已打印", ColumnDescDef.BOOL);//已打印
	/**
	 * PRINT_BY and PRINT_USER are separate constants with the same label and type. A screen
	 * showing both cannot tell them apart by label, and changing one leaves the other as it is.
	 */
	ColumnDesc PRINT_BY = new ColumnDesc("打印人", CODE);//打印人
	ColumnDesc PRINT_USER = new ColumnDesc("打印人", CODE);//打印人
	ColumnDesc PRINT_DATE = new ColumnDesc("打印时间", ColumnDescDef.DATE);//打印时间
	/**
	 * PRINT_TIMES and PRINT_CN likewise share a label and type but are independent constants.
	 */
	ColumnDesc PRINT_TIMES = new ColumnDesc("打印次数", ColumnDescDef.INT);//打印次数
	ColumnDesc PRINT_CN = new ColumnDesc("打印次数", ColumnDescDef.INT);//打印次数

	ColumnDesc IS_LPN_USED = new ColumnDesc("已使用", ColumnDescDef.BOOL);//已使用
	ColumnDesc USED_BY = new ColumnDesc("使用人", CODE);//使用人
	ColumnDesc RO_CODE = new ColumnDesc("收料单编码", CODE);//涉及到的收货单号
	ColumnDesc USED_DATE = new ColumnDesc("使用时间", ColumnDescDef.DATE);//使用时间
	ColumnDesc IS_RMA = new ColumnDesc("客退品", ColumnDescDef.BOOL);//客退品

	ColumnDesc LPN_USE_TYPE = new ColumnDesc("容器用途", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "不管控");
		column.addMapValue(1, "上架且解除容器关系");
		column.addMapValue(2, "智能物流周转");
	});
	/**
	 * Here 0 is 未知 rather than a real mode, so only 1 and 2 state a choice.
	 */
	ColumnDesc LPN_NEST_TYPE = new ColumnDesc("容器嵌套模式", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "未知");
		column.addMapValue(1, "不允许");
		column.addMapValue(2, "允许");
	});
	ColumnDesc LPN_LOC_STAT = new ColumnDesc("容器位置状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "在库");
		column.addMapValue(2, "出库");
	});
	ColumnDesc LPN_MD_CODE = new ColumnDesc("容器型号编码", ColumnDescDef.CODE);//容器型号编码
	ColumnDesc REG_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "手动创建");
		column.addMapValue(2, "外部导入");
		column.addMapValue(3, "供应商标签管理系统");
	});//来源
	ColumnDesc LPN_PKG_CAP = new ColumnDesc("容器容量", ColumnDescDef.QTY);//容器容量
	/**
	 * 0 means 未定义, so LPN_PKG_CAP has no unit unless this is 1.
	 */
	ColumnDesc LPN_UNIT_TYPE = new ColumnDesc("容量单位", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "未定义");
		column.addMapValue(1, "LPN个数");
	});
	ColumnDesc BS_PACK_REG_NUM = new ColumnDesc("注册容器个数", ColumnDescDef.INT);//注册容器个数

	ColumnDesc SPARE_CODE = new ColumnDesc("备件编码", ColumnDescDef.CODE);//备件编码
	ColumnDesc SPARE_NAME = new ColumnDesc("备件名称", ColumnDescDef.NAME);//备件名称
	/**
	 * There is no label for 5, so a stored 5 has no entry in this map. Add new states under unused
	 * numbers instead of reusing one.
	 */
	ColumnDesc SPARE_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "正常");
		column.addMapValue(1, "保养");
		column.addMapValue(2, "维修");
		column.addMapValue(3, "报废");
		column.addMapValue(4, "待检验");
		column.addMapValue(6, "不良");
		column.addMapValue(7, "退货");
		column.addMapValue(8, "丢失");
	});//备件状态
	ColumnDesc FED_BIND_FLG = new ColumnDesc("供料器绑定信息", ColumnDescDef.CODE);//供料器绑定信息
	/**
	 * The same label, 手动创建, is 0 here but 1 in REG_SRC_TYPE. Codes from one source-type column
	 * must not be read through the other's map.
	 */
	ColumnDesc SPARE_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "手动创建");
		column.addMapValue(1, "来料入库");
		column.addMapValue(2, "第三方系统");
	});//备件来源
	ColumnDesc IS_SICK = new ColumnDesc("带病作业", ColumnDescDef.BOOL);//带病作业

	ColumnDesc SWH_DEV_NAME = new ColumnDesc("仓储设备名称", ColumnDescDef.NAME);//仓储设备名称
	/**
	 * The URL and key use the REMARK type, like the free-text rule fields below.
	 */
	ColumnDesc SWHAPI_URL = new ColumnDesc("接口URL", ColumnDescDef.REMARK);//接口URL
	ColumnDesc SWHAPI_KEY = new ColumnDesc("接口KEY", ColumnDescDef.REMARK);//接口KEY
	/**
	 * The same codes, 0 and 1, are used with other meanings by other STAT columns in this file.
	 */
	ColumnDesc SWHDEV_LOC_STAT = new ColumnDesc("位置",ColumnDescDef.STAT,column -> {
		column.addMapValue(0, "在库");
		column.addMapValue(1, "在线");
	});//仓储设备位置

	ColumnDesc CRT_STORELOC_RULE = new ColumnDesc("储位生成规则", ColumnDescDef.REMARK);//储位生成规则
	ColumnDesc PREVIEW = new ColumnDesc("储位编码预览", ColumnDescDef.REMARK);//储位编码预览
	ColumnDesc SPACING = new ColumnDesc("多储位合并间距", ColumnDescDef.REMARK);//多储位合并间距
	ColumnDesc CONNECTOR1 = new ColumnDesc("仓储设备编码与层号连接符", ColumnDescDef.REMARK);//仓储设备编码与层号连接符
	ColumnDesc CONNECTOR2 = new ColumnDesc("层号与流水号连接符", ColumnDescDef.REMARK);//层号与流水号连接符
	ColumnDesc SERIALNUMBER = new ColumnDesc("流水位数", ColumnDescDef.REMARK);//流水位数
	ColumnDesc FIRST_NUMBER = new ColumnDesc("起始流水号", ColumnDescDef.REMARK);//起始流水号

	ColumnDesc SWH_DEVLAYER_GRP = new ColumnDesc("层号组", ColumnDescDef.INT);//层号组
	ColumnDesc SWH_DEVLINK_GRP = new ColumnDesc("关联层号组", ColumnDescDef.REMARK);//关联层号组
	ColumnDesc SHWLOC_SIZE = new ColumnDesc("储位尺寸", ColumnDescDef.QTY);//储位尺寸
	ColumnDesc SHWLOC_NUM = new ColumnDesc("储位个数", ColumnDescDef.INT);//储位个数
	ColumnDesc SHW_SORT = new ColumnDesc("使用优先级", ColumnDescDef.INT);//使用优先级

	ColumnDesc SWH_ROADWAY_CODE = new ColumnDesc("仓储巷道编码", ColumnDescDef.CODE);//仓储巷道编码
	ColumnDesc SWH_ROADWAY_NAME = new ColumnDesc("仓储巷道名称", ColumnDescDef.NAME);//仓储巷道名称

	ColumnDesc BOM_ID = new ColumnDesc("BOM代码", ColumnDescDef.CODE);//BOM代码
	ColumnDesc BOM_VER = new ColumnDesc("BOM版本", ColumnDescDef.NAME);//BOM版本
	ColumnDesc STD_CY_CODE = new ColumnDesc("产能编码", ColumnDescDef.CODE);//产能编码
	ColumnDesc BOM_SIDE = new ColumnDesc("板面",ColumnDescDef.STAT,column -> {
		column.addMapValue(0, "整体");
		column.addMapValue(1, "正面");
		column.addMapValue(2, "反面");
	});
	//BOM
	ColumnDesc CY_PNUM = new ColumnDesc("生产人数", ColumnDescDef.INT);//生产人数
	/**
	 * The label carries the unit, output per hour.
	 */
	ColumnDesc STD_CY = new ColumnDesc("标准产能（生产数/小时）", ColumnDescDef.QTY);//标准产能（生产数/小时）
	ColumnDesc REA_CY = new ColumnDesc("实际产能", ColumnDescDef.QTY);//实际产能
	ColumnDesc STORE_POWER_FLAG = new ColumnDesc("已分配仓库权限", ColumnDescDef.BOOL);//已分配仓库权限
	ColumnDesc PL_POWER_FLAG = new ColumnDesc("已分配产线权限", ColumnDescDef.BOOL);//已分配产线权限
	ColumnDesc MTRL_POWER_FLAG = new ColumnDesc("已分配物料权限", ColumnDescDef.BOOL);//已分配物料权限
	ColumnDesc WP_POWER_FLAG = new ColumnDesc("已分配工序权限", ColumnDescDef.BOOL);//已分配工序权限
	ColumnDesc DEV_POWER_FLAG = new ColumnDesc("已分配设备权限", ColumnDescDef.BOOL);//已分配设备权限
	ColumnDesc IS_MAIN = new ColumnDesc("主料", ColumnDescDef.BOOL);//主料
	ColumnDesc MAIN_CODE = new ColumnDesc("主料编码", ColumnDescDef.CODE);//主料编码
	ColumnDesc DOSAGE = new ColumnDesc("用量", ColumnDescDef.QTY);//用量
	ColumnDesc POINT_STR = new ColumnDesc("点位", ColumnDescDef.MEMO);//点位
	ColumnDesc MBOM_VER = new ColumnDesc("物料BOM版本", ColumnDescDef.NAME);//物料BOM版本
	ColumnDesc BOM_LEVEL = new ColumnDesc("阶层", ColumnDescDef.CODE);//阶层
	ColumnDesc MTRL_SEQ = new ColumnDesc("物料阶层序号", ColumnDescDef.CODE);//物料阶层序号


	//交易序号

	ColumnDesc TRAN_INC= new ColumnDesc("序号",INT64);
	/**
	 * TRAN_INC above is INT64, while TRX_SEQ is a 32-bit INT.
	 */
	ColumnDesc TRX_CODE= new ColumnDesc("交易编码",CODE);
	ColumnDesc TRX_SEQ= new ColumnDesc("交易序号",INT);
}
