package com.renvevex.ims.bs.util;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * Column descriptors for the IoT data source, exception documents and their
 * notifications, work centers, parameters, work orders, teams, projects, templates and material
 * labels.
 */
public interface BsColumnDescDef extends CoreColumnDescDef {

	// IoT 通用

	static ColumnDesc IOT_DATA_SRC       = new ColumnDesc("来源", ColumnDescDef.CODE, col -> {
		// Unlike the other mapped columns, this one keys its labels by string under a CODE
		// descriptor, so the value is one of these three text keys, not a number.
		col.addMapValue("iot", "设备生产数据");
		col.addMapValue("resuck", "倒推理论数据");
		col.addMapValue("wpresuck", "工序倒推理论数据");
	});
	/**
	 * Numbering starts at 0 here, and 0 is the first state, not an absent value.
	 */
	static ColumnDesc IOTD_STAT          = new ColumnDesc("状态", ColumnDescDef.STAT, col -> {
		col.addMapValue(0, "未使用");
		col.addMapValue(1, "异常");
		col.addMapValue(2, "已使用");
	});
	static ColumnDesc IS_BQTY_FLG        = new ColumnDesc("产能计算标识", ColumnDescDef.BOOL);
	/**
	 * Shares its caption with EXCE_INFO but uses the REMARK descriptor, while EXCE_INFO uses
	 * STR_MAX. Tell them apart by type, not by caption.
	 */
	static ColumnDesc ERR_MSG            = new ColumnDesc("异常信息", ColumnDescDef.REMARK);
	static ColumnDesc TRACE_ONE_IS_TOP   = new ColumnDesc("一轨生产正面", ColumnDescDef.BOOL);
	// 生产IoT异常队列
	static ColumnDesc EXCE_DOC_CODE      = new ColumnDesc("异常单编码", ColumnDescDef.CODE);
	/**
	 * Labels are looked up by these numbers. Renumbering an entry changes the label shown for
	 * every existing value that carries it.
	 */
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

	/**
	 * The codes are labels, not a progress order. Escalated is 5, after released at 4, so
	 * comparing codes by size does not tell how far a document has moved.
	 */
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

	/**
	 * Splits attachments by stage: 1 for files added with the exception, 2 for files added when it
	 * is released.
	 */
	static ColumnDesc EXCE_ATT_TYPE      = new ColumnDesc("附件类型", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "异常附件");
		col.addMapValue(2, "解除附件");
	});

	/**
	 * Same caption and INT64 type as UNAPPLYLOG_INC. SRC_HAND_INC has the same INT64 type, so any
	 * value of this column fits there.
	 */
	static ColumnDesc EXCE_QUEUE_INC     = new ColumnDesc("序号", ColumnDescDef.INT64);
	static ColumnDesc SRC_HAND_INC       = new ColumnDesc("来源异常序号", ColumnDescDef.INT64);
	/**
	 * Channel numbers here do not line up with TEMPLATE_TYPE. Mail and the message platform are 2
	 * and 1 here but share template type 1, so each later channel sits one higher than its
	 * template type (DingTalk is 4 here and 3 there). Map between the two lists explicitly.
	 */
	static ColumnDesc EXCE_DIST_TYPE     = new ColumnDesc("通知类型", ColumnDescDef.STAT, col -> {
		col.addMapValue(1, "消息平台");
		col.addMapValue(2, "邮件");
		col.addMapValue(3, "微信公众号");
		col.addMapValue(4, "钉钉");
		col.addMapValue(5, "企业微信");
	});
	/**
	 * This records why a notice was sent (trigger, escalation, timeout or return), not whether
	 * sending worked. IS_SEND_CMP and SEND_ERR_MSG record that.
	 */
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

	// 生产排产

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
	/**
	 * 0 is a real choice (manual entry), so a zero value must not be read as unset.
	 */
	static ColumnDesc ATTR_SRC           = new ColumnDesc("参数来源", ColumnDescDef.STAT, col -> {
		col.addMapValue(0, "手动录入");
		col.addMapValue(1, "设备联机");
		col.addMapValue(2, "禁用");
	});
	/**
	 * Here 0 does mean unknown. Modes 2 to 4 choose what happens when a parameter fails: 2 blocks
	 * the station pass, 3 raises a production exception, and 4 lets the label pass marked as
	 * failed and also raises one.
	 */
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
	/**
	 * One template type serves both mail and the message platform. After that first entry each
	 * type is one lower than its channel number in EXCE_DIST_TYPE.
	 */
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
	/**
	 * Unlike most status lists here, this one starts at 0 (being drafted) and ends at 3 (closed).
	 */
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

}
