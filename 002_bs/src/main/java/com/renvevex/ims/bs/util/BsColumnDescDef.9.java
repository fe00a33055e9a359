package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Fields declared in an interface are implicitly public static final. Each ColumnDesc here is
 * therefore a single shared instance, and anything that implements or references BsColumnDescDef
 * sees these same objects alongside those inherited from CoreColumnDescDef.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

	/**
	 * Source-type codes are sparse. Numbers such as 64, 65, 102, 104, 105 and 109 have no entry,
	 * and the codes fall into three bands: 1–140, 501–523 and 1001–1002. Give a new source type an
	 * unused number rather than reusing or renumbering one, since every listed number already has
	 * its own meaning here.
	 */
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
	    // Codes 63 and 85 carry the same label, so the label alone does not tell which of the two
	    // codes a row holds. Look codes up by number, not by text.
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
        
        // The second band of codes starts at 501. A new code in the first band that reached 501
        // would collide with these.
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
        // Code 523 sits ahead of codes 507 to 511 here and in the list above. Each key is given
        // explicitly, so this order does not change any code's number.
        c.addMapValue(523, "新增工单委外单");
        c.addMapValue(507, "工序委外收料");
        c.addMapValue(508, "工序委外发料");
        c.addMapValue(509, "工序委外退料");
        c.addMapValue(510, "委外收料确认");
        c.addMapValue(511, "工序委外退料冲销");       
        
        // The third band of codes starts at 1001.
        c.addMapValue(1001, "原材料接收");
        c.addMapValue(1002, "原材料上机");
	});
	
	ColumnDesc TRX_QTY = new ColumnDesc("数量", ColumnDescDef.QTY);
	/**
	 * This is a direction flag: 1 is inbound ("入") and 2 is outbound ("出"). No other value is
	 * mapped.
	 */
	ColumnDesc IO_TYPE = new ColumnDesc("标识", ColumnDescDef.STAT, (c) -> {
		c.addMapValue(1, "入");
		c.addMapValue(2, "出");
	});
	ColumnDesc PO_SEQ = new ColumnDesc("采购单序号", ColumnDescDef.INT);
	ColumnDesc ASN = new ColumnDesc("ASN", ColumnDescDef.CODE);
	ColumnDesc ERP_LOTNO = new ColumnDesc("ERP批次", ColumnDescDef.CODE);
	ColumnDesc REF_TRX_CODE = new ColumnDesc("关联单据编码", ColumnDescDef.CODE);
	/**
	 * This is declared INT64, while PO_SEQ is INT, so the two sequence columns do not share a
	 * width.
	 */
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
	/**
	 * LOCTRAN_INC, QUEUE_INC and BSLOG_INC share the label "序号" and the INT64 type, so only the
	 * constant name tells them apart.
	 */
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
	/**
	 * Only value 1 (ERP) is mapped for the external interface type.
	 */
	ColumnDesc O_INF_TYPE = new ColumnDesc("外部接口类型", ColumnDescDef.STAT, (c)->{
		c.addMapValue(1, "ERP");
	});
	ColumnDesc O_TRX_CODE = new ColumnDesc("外部单据编码", ColumnDescDef.CODE);
	ColumnDesc O_TRX_TYPE = new ColumnDesc("外部单据类型", ColumnDescDef.CODE);
	ColumnDesc O_METHOD = new ColumnDesc("外部方法名", ColumnDescDef.CODE);
	/**
	 * This has the same label and QTY type as TRX_QTY, so the two are told apart only by the
	 * constant name.
	 */
	ColumnDesc QUANTITY = new ColumnDesc("数量", ColumnDescDef.QTY);
	ColumnDesc MERGE_QUEUE_INC = new ColumnDesc("合并序号", ColumnDescDef.INT64);
	ColumnDesc MERGE_QTY = new ColumnDesc("合并数量", ColumnDescDef.QTY);
	ColumnDesc ERPCRPT_CODE = new ColumnDesc("过账编码", ColumnDescDef.CODE);
	ColumnDesc RMA_CODE = new ColumnDesc("客退编码", ColumnDescDef.CODE);
	ColumnDesc VM_MO_CODE = new ColumnDesc("组合工单编码", ColumnDescDef.CODE);
	ColumnDesc ERP_MO = new ColumnDesc("ERP工单编码", ColumnDescDef.CODE);
	ColumnDesc BSLOG_INC = new ColumnDesc("序号", ColumnDescDef.INT64);
	
}
