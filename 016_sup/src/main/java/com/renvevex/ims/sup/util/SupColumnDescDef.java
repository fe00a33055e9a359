/*
 * Column descriptions for the supplier module's tables, extending the base-data set. Each constant
 * pairs a display label with a ColumnDescDef type. STAT columns also map stored integer codes to
 * display labels through the lambda passed in. Fields of an interface are implicitly public static
 * final, so these are shared constants.
 */
package com.renvevex.ims.sup.util;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;

public interface SupColumnDescDef extends BsColumnDescDef {

	/**
	 * Licence file type: codes 1 to 6, where 1 is the business licence and 6 is other attachments.
	 */
	ColumnDesc LIC_TYPE = new ColumnDesc("认证文件类型", ColumnDescDef.STAT, column-> {
		column.addMapValue(1, "营业执照");
		column.addMapValue(2, "icon");
		column.addMapValue(3, "税务登记证");
		column.addMapValue(4, "开户行许可证");
		column.addMapValue(5, "组织机构代码证 ");
		column.addMapValue(6, "其它附件");
	});
	ColumnDesc PO_DATE = new ColumnDesc("采购订单日期", ColumnDescDef.DATE);
	ColumnDesc SUP_PO_CREATED_DATE = new ColumnDesc("建单时间", ColumnDescDef.DATE);
	/**
	 * Purchase order source: 0 means created by hand, 1 means from a third party; ASN_SRC_TYPE
	 * below uses the same codes for shipping notices.
	 */
	ColumnDesc PO_SRC_TYPE = new ColumnDesc("采购单来源", ColumnDescDef.STAT,column-> {
		column.addMapValue(0, "手动建单");
		column.addMapValue(1, "第三方");
	});
	/**
	 * Order acceptance state: 0 waiting, 1 accepted, 2 refused, 3 confirmed; PO_RE_MSG holds the
	 * refusal reason text.
	 */
	ColumnDesc SUP_PO_STAT =  new ColumnDesc("接单状态",ColumnDescDef.STAT,column-> {
		column.addMapValue(0, "待接单");
		column.addMapValue(1, "已接单");
		column.addMapValue(2, "拒绝接单");
		column.addMapValue(3, "已确认");
	});
	ColumnDesc PO_RE_MSG = new ColumnDesc("拒绝接单原因", ColumnDescDef.REMARK);
	/**
	 * Shipping state of an order: 0 unhandled, 1 awaiting shipment, 2 shipping, 3 shipment
	 * complete.
	 */
	ColumnDesc PO_DE_STAT = new ColumnDesc("发货状态", ColumnDescDef.STAT,column-> {
		column.addMapValue(0, "未处理");
		column.addMapValue(1, "待发货");
		column.addMapValue(2, "发货中");
		column.addMapValue(3, "发货完成");
	});
	ColumnDesc IS_REVOKE = new ColumnDesc("已撤销", ColumnDescDef.BOOL);
	ColumnDesc M_QTY = new ColumnDesc("物料数量", ColumnDescDef.QTY);
	ColumnDesc RO_QTY = new ColumnDesc("已交货数量", ColumnDescDef.QTY);
	ColumnDesc PO_BACK_QTY = new ColumnDesc("退回数量", ColumnDescDef.QTY);
	ColumnDesc REQ_DATE =new ColumnDesc("需求日期", ColumnDescDef.DATE);
	ColumnDesc SUP_CREATED_ASN_DATE = new ColumnDesc("建单时间", ColumnDescDef.DATE);
	ColumnDesc TATOL_PRICE = new ColumnDesc("总价", ColumnDescDef.AMOUNT);
	ColumnDesc TAX_RATE = new ColumnDesc("税率", ColumnDescDef.QTY);
	ColumnDesc PACKING_QTYS = new ColumnDesc("装箱总数量", ColumnDescDef.QTY);
	ColumnDesc TOTAL_PACKING_BOX = new ColumnDesc("装箱总箱数", ColumnDescDef.QTY);
	ColumnDesc SUP_LPN_QTYS = new ColumnDesc("LPN总数量", ColumnDescDef.QTY);
	ColumnDesc TATOL_PRICE_TAX = new ColumnDesc("价税合计", ColumnDescDef.AMOUNT);
	
	/**
	 * Three replied delivery slots, each a date paired with the quantity that has the same suffix.
	 */
	ColumnDesc DLV_DATE1 = new ColumnDesc("回复交期1", ColumnDescDef.DATE);
	ColumnDesc DLV_QTY1 = new ColumnDesc("回复交货数量1", ColumnDescDef.QTY);
	ColumnDesc DLV_DATE2 = new ColumnDesc("回复交期2", ColumnDescDef.DATE);
	ColumnDesc DLV_QTY2 = new ColumnDesc("回复交货数量2", ColumnDescDef.QTY);
	ColumnDesc DLV_DATE3 = new ColumnDesc("回复交期3", ColumnDescDef.DATE);
	ColumnDesc DLV_QTY3 = new ColumnDesc("回复交货数量3", ColumnDescDef.QTY);
	/**
	 * Box packing columns: LPN_COUNT is an integer count, while the weights use the QTY type.
	 */
	ColumnDesc BOX_CODE = new ColumnDesc("箱号", ColumnDescDef.CODE);
	ColumnDesc GROSS_WEIGHT = new ColumnDesc("毛重", ColumnDescDef.QTY);
	ColumnDesc NET_WEIGHT = new ColumnDesc("净重", ColumnDescDef.QTY);
	ColumnDesc LPN_COUNT = new ColumnDesc("LPN个数", ColumnDescDef.INT);
	/**
	 * Settings for automatic box codes, label printing and box closing, followed by the quantities
	 * already boxed.
	 */
	ColumnDesc AUTO_BOX_CODE = new ColumnDesc("自动生成箱号", ColumnDescDef.BOOL);
	ColumnDesc AUTO_PRINT_BOX_LABEL = new ColumnDesc("自动打印箱标签", ColumnDescDef.BOOL);
	ColumnDesc AUTO_OFF_BOX_MTRL_QTYS = new ColumnDesc("自动关箱物料数量", ColumnDescDef.QTY);
	ColumnDesc AUTO_OFF_LPN_QTY = new ColumnDesc("自动关箱LPN个数", ColumnDescDef.QTY);
	ColumnDesc BOXED_MTRL_QTYS = new ColumnDesc("已装箱物料数量", ColumnDescDef.QTY);
	ColumnDesc BOXED_LPN_QTY = new ColumnDesc("已装箱LPN个数", ColumnDescDef.QTY);
	
	
	/**
	 * Shipping notice header columns: code, date, source, send time, delivery location, carrier
	 * and tracking details.
	 */
	ColumnDesc ASN_CODE = new ColumnDesc("发货单编码", ColumnDescDef.CODE);
	ColumnDesc ASN_DATE = new ColumnDesc("发货单日期", ColumnDescDef.DATE);
	ColumnDesc ASN_SRC_TYPE = new ColumnDesc("发货单来源", ColumnDescDef.STAT,column-> {
		column.addMapValue(0, "手动建单");
		column.addMapValue(1, "第三方");
	});
	ColumnDesc SUP_SEND_DATE = new ColumnDesc("发货时间", ColumnDescDef.DATE);
	ColumnDesc DN_LOC_CODE = new ColumnDesc("送货地点编码", ColumnDescDef.CODE);
	ColumnDesc SEND_PEOPLE = new ColumnDesc("送货人", ColumnDescDef.NAME);
	ColumnDesc SEND_PHONE = new ColumnDesc("送货人电话", ColumnDescDef.CODE);
	ColumnDesc TC_CODE = new ColumnDesc("承运商编码", ColumnDescDef.CODE);
	ColumnDesc TRACK_DOCNUM = new ColumnDesc("物流单号", ColumnDescDef.CODE);
	ColumnDesc CAR_NUM = new ColumnDesc("车牌号", ColumnDescDef.CODE);
	/**
	 * Audit and receipt-confirmation flags each come with a user code, and receipt also with a
	 * time; the name columns below carry display names.
	 */
	ColumnDesc IS_AUDIT = new ColumnDesc("已审核", ColumnDescDef.BOOL);
	ColumnDesc AUDIT_USER = new ColumnDesc("审核人", ColumnDescDef.CODE);
	ColumnDesc IS_RES = new ColumnDesc("已预约", ColumnDescDef.BOOL);
	ColumnDesc IS_REC_CFM = new ColumnDesc("已确认收货", ColumnDescDef.BOOL);
	ColumnDesc REC_CFM_USER = new ColumnDesc("确认收货人", ColumnDescDef.CODE);
	ColumnDesc REC_CFM_DATE = new ColumnDesc("确认收货时间", ColumnDescDef.DATE);
	
	ColumnDesc AUDIT_NAME = new ColumnDesc("审核人名称", ColumnDescDef.CODE);
	ColumnDesc REC_CFM_NAME = new ColumnDesc("确认收货人名称", ColumnDescDef.CODE);
	
	/**
	 * Delivery appointment columns; RES_TIMES is the length in minutes as an integer.
	 */
	ColumnDesc RES_CODE = new ColumnDesc("预约单编码", ColumnDescDef.CODE);
	ColumnDesc RES_BTIME = new ColumnDesc("预约开始时间", ColumnDescDef.DATE);
	ColumnDesc RES_ETIME = new ColumnDesc("预约结束时间", ColumnDescDef.DATE);
	ColumnDesc RES_TIMES = new ColumnDesc("预约时长（分钟）", ColumnDescDef.INT);
	
	ColumnDesc SUP_USER = new ColumnDesc("供应商用户", ColumnDescDef.BOOL);
	
}
