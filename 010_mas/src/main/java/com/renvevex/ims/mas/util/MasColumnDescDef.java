/*
 * Declares the module's catalogue of column descriptions as constants, each pairing a Chinese
 * display label with one of the ColumnDescDef type categories (CODE, NAME, DATE, QTY, INT, BOOL,
 * REMARK or STAT). Every STAT column also receives a lambda that calls addMapValue to register
 * integer codes with their display labels. Nothing here runs logic of its own. Any constant is
 * read straight from the interface or inherited by implementers, alongside the constants of
 * BsColumnDescDef that this interface extends.
 */
package com.renvevex.ims.mas.util;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;

/**
 * Interface fields are implicitly public static final, so each descriptor is created once when the
 * interface is initialised and then shared by every reader. Because the interface extends
 * BsColumnDescDef, those base constants are reachable through this name as well. A field added
 * here with the same name as a base one would hide the base field for code that refers through
 * MasColumnDescDef.
 */
public interface MasColumnDescDef extends BsColumnDescDef {

	/**
	 * The grace-period group holds a start date, a day count (INT), an end date and a free-text
	 * reason. Nothing in these declarations derives the end date from the start date plus the day
	 * count; each is an independent column.
	 */
	ColumnDesc GRACE_SDATE = new ColumnDesc("开始日期", ColumnDescDef.DATE);
	ColumnDesc GRACE_DAYS = new ColumnDesc("宽限天数", ColumnDescDef.INT);
	ColumnDesc GRACE_EDATE = new ColumnDesc("结束日期", ColumnDescDef.DATE);
	ColumnDesc GRACE_RESON = new ColumnDesc("宽限原因", ColumnDescDef.REMARK);
	/**
	 * Coded entities are described in pairs: a CODE column for the identifier and a NAME column
	 * for the readable name. This rack pair is the first of many, such as the process file, heat
	 * rule, position and warehouse pairs further down.
	 */
	ColumnDesc HEAT_RACK_CODE = new ColumnDesc("料架编码", ColumnDescDef.CODE);
	ColumnDesc HEAT_RACK_NAME = new ColumnDesc("料架名称", ColumnDescDef.NAME);
	/**
	 * STAT columns take a third argument, a lambda that registers the allowed integer values
	 * through addMapValue. Here 1 pairs with "product file" and 2 with "product process file".
	 * Renumbering or reusing a key changes which label that integer is paired with.
	 */
	ColumnDesc DRAW_TYPE = new ColumnDesc("文件类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "产品文件");
						c.addMapValue(2, "产品工序文件");
					});
	ColumnDesc DRAW_GET_QTY = new ColumnDesc("已领用总数量", ColumnDescDef.QTY);
	/**
	 * Process-outsourcing order columns begin here; WP_OUT_TYPE that follows distinguishes 1 =
	 * normal from 2 = rework.
	 */
	ColumnDesc WP_OUT_CODE = new ColumnDesc("工序委外单编码", ColumnDescDef.CODE);
	ColumnDesc WP_OUT_TYPE = new ColumnDesc("加工类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "正常");
						c.addMapValue(2, "返工");
					});
	ColumnDesc PLAN_START_DATE = new ColumnDesc("计划开始时间", ColumnDescDef.DATE);
	/**
	 * This mapping starts at 0 rather than 1: 0 not issued, 1 issuing, 2 issue complete. Both
	 * numbering bases occur in this file, so each STAT column's own keys must be checked before
	 * its numbers are compared with another's.
	 */
	ColumnDesc OUT_STATUS = new ColumnDesc("发料状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(0, "未发料");
						c.addMapValue(1, "发料中");
						c.addMapValue(2, "发料完成");
					});
	/**
	 * The outsourcing status uses the same three-step 0–2 shape as OUT_STATUS: waiting, in
	 * progress, completed.
	 */
	ColumnDesc WP_OUT_STAT = new ColumnDesc("委外状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(0, "待委外");
						c.addMapValue(1, "委外中");
						c.addMapValue(2, "委外完成");
					});
	/**
	 * The outsourced, returned and shipped counts are separate QTY columns. No relation between
	 * them, such as a remaining amount, is computed in this file.
	 */
	ColumnDesc WP_OUT_QTY = new ColumnDesc("委外数量", ColumnDescDef.QTY);
	ColumnDesc RETURN_QTY = new ColumnDesc("已退数量", ColumnDescDef.QTY);
	ColumnDesc SHIP_QTY = new ColumnDesc("已发数量", ColumnDescDef.QTY);
	ColumnDesc CLOSE_REASON = new ColumnDesc("关闭原因", ColumnDescDef.REMARK);
	ColumnDesc CAN_RCV_QTY = new ColumnDesc("可收料数量", ColumnDescDef.REMARK);
	ColumnDesc NEXT_WP_OUT_CODE = new ColumnDesc("下工序委外单编码", ColumnDescDef.REMARK);
	/**
	 * Source of an outsourcing order, with four keys: 1 manual, 2 dispatch order, 3 ERP, 4
	 * third-party system. CONT_SRC_TYPE further down uses different numbers for similar labels.
	 */
	ColumnDesc WP_OUT_SOURCE = new ColumnDesc("来源", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "手动创建");
						c.addMapValue(2, "派工单");
						c.addMapValue(3, "ERP");
						c.addMapValue(4, "第三方系统");
					});
	/**
	 * Process-file (drawing) columns: code, name, total and remaining quantity, then issue and
	 * return quantities with who and when for each side.
	 */
	ColumnDesc DRAW_CODE = new ColumnDesc("工艺文件编码", ColumnDescDef.CODE);
	ColumnDesc DRAW_NAME = new ColumnDesc("工艺文件名称", ColumnDescDef.NAME);
	ColumnDesc DRAW_QTY = new ColumnDesc("工艺文件数量", ColumnDescDef.QTY);
	ColumnDesc DRAW_REMAIN_QTY = new ColumnDesc("剩余数量", ColumnDescDef.QTY);
	ColumnDesc GET_QTY = new ColumnDesc("领用数量", ColumnDescDef.QTY);
	ColumnDesc RES_QTY = new ColumnDesc("归还数量", ColumnDescDef.QTY);
	/**
	 * A person is recorded as a CODE column and that person's name as a NAME column. The issue and
	 * return sides each get their own triple of person code, name and date.
	 */
	ColumnDesc GET_BY = new ColumnDesc("领用人", ColumnDescDef.CODE);
	ColumnDesc GET_NAME = new ColumnDesc("领用人名称", ColumnDescDef.NAME);
	ColumnDesc GET_DATE = new ColumnDesc("领用时间", ColumnDescDef.DATE);
	ColumnDesc RES_BY = new ColumnDesc("归还人", ColumnDescDef.CODE);
	ColumnDesc RES_NAME = new ColumnDesc("归还人名称", ColumnDescDef.NAME);
	ColumnDesc RES_DATE = new ColumnDesc("归还时间", ColumnDescDef.DATE);
	ColumnDesc DRAW_CHECK_ID = new ColumnDesc("工艺文件校验代码", ColumnDescDef.CODE);
	/**
	 * The heat-treatment rule code and name pair, followed by the totals racked on it as a count
	 * and as a weight.
	 */
	ColumnDesc HEAT_CONFIG_CODE = new ColumnDesc("热处理加工规则编码", ColumnDescDef.CODE);
	ColumnDesc HEAT_CONFIG_NAME = new ColumnDesc("热处理加工规则名称", ColumnDescDef.NAME);
	ColumnDesc TOTAL_UPRACK_QTY = new ColumnDesc("总上架数量", ColumnDescDef.QTY);
	/**
	 * The weight total is declared with the QTY category, as are the other weights in this file
	 * (LB_WQTY, UNIT_WQTY and the furnace-load limits).
	 */
	ColumnDesc TOTAL_HEAT_WQTY = new ColumnDesc("总上架重量", ColumnDescDef.QTY);
	/**
	 * Rack status: 1 racked, 2 passed the station, 3 taken off the rack.
	 */
	ColumnDesc UPRACK_STAT = new ColumnDesc("上架状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "已上架");
						c.addMapValue(2, "过站完成");
						c.addMapValue(3, "已下架");
					});
	ColumnDesc UPRACK_BY = new ColumnDesc("上架人", ColumnDescDef.CODE);
	ColumnDesc UPRACK_BY_NAME = new ColumnDesc("上架人名称", ColumnDescDef.NAME);
	ColumnDesc UPRACK_DATE = new ColumnDesc("上架时间", ColumnDescDef.DATE);
	ColumnDesc LB_CODE = new ColumnDesc("标签编码", ColumnDescDef.CODE);
	ColumnDesc MO_TPWP_ID = new ColumnDesc("工单工序代码", ColumnDescDef.CODE);
	ColumnDesc UPRACK_QTY = new ColumnDesc("上架数量", ColumnDescDef.QTY);
	ColumnDesc LB_WQTY = new ColumnDesc("标签重量", ColumnDescDef.QTY);
	/**
	 * The label-level rack status keeps only keys 1 and 2, and its key 2 carries a slightly
	 * different label from UPRACK_STAT's key 2.
	 */
	ColumnDesc LB_UPRACK_STAT = new ColumnDesc("标签上架状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "已上架");
						c.addMapValue(2, "已过站");
					});
	ColumnDesc DOWNRACK_QTY = new ColumnDesc("下架数量", ColumnDescDef.QTY);
	ColumnDesc DOWNRACK_DATE = new ColumnDesc("下架时间", ColumnDescDef.DATE);
	/**
	 * OUT_DT_QTY carries the same label as WP_OUT_QTY. They are separate constants, so changing
	 * one descriptor does not alter the other.
	 */
	ColumnDesc OUT_DT_QTY = new ColumnDesc("委外数量", ColumnDescDef.QTY);
	/**
	 * The outsourcing label status has keys 1–5, and 5 (partially received) comes after 4
	 * (completed). Numeric order therefore does not follow process order, and a test such as
	 * "value >= 3 means received" would treat a partial receipt as finished.
	 */
	ColumnDesc OUT_LB_STAT = new ColumnDesc("委外标签状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未发料");
						c.addMapValue(2, "已发料");
						c.addMapValue(3, "已收料");
						c.addMapValue(4, "已完成");
						c.addMapValue(5, "部分收料");
					});
	ColumnDesc RCV_QTY = new ColumnDesc("已收料数量", ColumnDescDef.QTY);
	ColumnDesc OUT_CMP_DATE = new ColumnDesc("完成时间", ColumnDescDef.DATE);
	ColumnDesc WP_OUT_DT_ID = new ColumnDesc("工序委外明细代码", ColumnDescDef.CODE);
	ColumnDesc OUT_RCV_ID = new ColumnDesc("工序委外收料代码", ColumnDescDef.CODE);
	/**
	 * Heat-treatment furnace number and batch. HEAT_NAME below is also declared with CODE even
	 * though its label is a name.
	 */
	ColumnDesc HEAT_CODE = new ColumnDesc("热处理炉号", ColumnDescDef.CODE);
	ColumnDesc HEAT_LOTNO = new ColumnDesc("热处理批次", ColumnDescDef.CODE);
	ColumnDesc IC_QTY = new ColumnDesc("来料数量", ColumnDescDef.QTY);
	/**
	 * The inspection-submission flag uses the BOOL category. IS_RCV_CFM, IS_JOB_CFM, NEED_QC and
	 * the other flags further down follow the same pattern.
	 */
	ColumnDesc IS_SEND = new ColumnDesc("送检", ColumnDescDef.BOOL);
	/**
	 * Scrap split by cause: process scrap, material scrap and inspection scrap, followed by the
	 * pass and fail counts.
	 */
	ColumnDesc IW_QTY = new ColumnDesc("工废数量", ColumnDescDef.QTY);
	ColumnDesc PW_QTY = new ColumnDesc("料废数量", ColumnDescDef.QTY);
	ColumnDesc QC_QTY = new ColumnDesc("检验废品数量", ColumnDescDef.QTY);
	ColumnDesc PASS_QTY = new ColumnDesc("合格数量", ColumnDescDef.QTY);
	ColumnDesc NG_QTY = new ColumnDesc("不合格数量", ColumnDescDef.QTY);
	/**
	 * BAD_QTY has the same label as NG_QTY. Both exist as separate constants, so a column's
	 * descriptor depends on which of the two is referenced.
	 */
	ColumnDesc BAD_QTY = new ColumnDesc("不合格数量", ColumnDescDef.QTY);
	ColumnDesc HEAT_NAME = new ColumnDesc("热处理炉名称", ColumnDescDef.CODE);
	ColumnDesc RTS_LB_ID = new ColumnDesc("记录代码", ColumnDescDef.CODE);
	/**
	 * The label record type is zero-based: 0 split, 1 reversal.
	 */
	ColumnDesc WPOUT_LB_TYPE = new ColumnDesc("标签记录类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(0, "拆分");
						c.addMapValue(1, "冲销");
					});
	/**
	 * Repair columns: the repair label-flow id, the repair order code, the label code after repair
	 * and a BOOL for returning to the main routing.
	 */
	ColumnDesc RP_TPWP_ID = new ColumnDesc("维修标签流程代码", ColumnDescDef.CODE);
	ColumnDesc RP_CODE = new ColumnDesc("维修单编码", ColumnDescDef.CODE);
	ColumnDesc RP_LB_CODE = new ColumnDesc("维修后标签编码", ColumnDescDef.CODE);
	ColumnDesc GOTO_MAIN_TPWP = new ColumnDesc("回到主工艺路线", ColumnDescDef.BOOL);
	ColumnDesc TRA_POS_CODE = new ColumnDesc("位置编码", ColumnDescDef.CODE);
	ColumnDesc TRA_POS_NAME = new ColumnDesc("位置名称", ColumnDescDef.NAME);
	/**
	 * Position type, with 1 waiting area and 2 supplier. SRC_POS_TYPE and TO_POS_TYPE below repeat
	 * this mapping in their own lambdas, so editing one mapping leaves the other two unchanged.
	 */
	ColumnDesc TRA_POS_TYPE = new ColumnDesc("位置类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "待料区");
						c.addMapValue(2, "供应商");
					});
	ColumnDesc WAIT_LOC_CODE = new ColumnDesc("待料区编码", ColumnDescDef.CODE);
	ColumnDesc TRA_PATH_CODE = new ColumnDesc("转运路线编码", ColumnDescDef.CODE);
	ColumnDesc TRA_PATH_NAME = new ColumnDesc("转运路线名称", ColumnDescDef.NAME);
	ColumnDesc SRC_POS_TYPE = new ColumnDesc("源位置类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "待料区");
						c.addMapValue(2, "供应商");
					});
	ColumnDesc SRC_POS_CODE = new ColumnDesc("源位置编码", ColumnDescDef.CODE);
	ColumnDesc TO_POS_TYPE = new ColumnDesc("目的位置类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "待料区");
						c.addMapValue(2, "供应商");
					});
	ColumnDesc TO_POS_CODE = new ColumnDesc("目的位置编码", ColumnDescDef.CODE);
	/**
	 * Transfer tool: 1 forklift, 2 truck, 3 forklift plus truck. The combination is registered as
	 * its own key with its own label.
	 */
	ColumnDesc TRA_TOOL = new ColumnDesc("转运工具", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "叉车");
						c.addMapValue(2, "货车");
						c.addMapValue(3, "叉车+货车");
					});
	/**
	 * Source and destination are each described by parallel waiting-area, workshop and supplier
	 * code/name pairs, matching the two position types above.
	 */
	ColumnDesc SRC_WAIT_LOC_CODE = new ColumnDesc("源待料区编码", ColumnDescDef.CODE);
	ColumnDesc SRC_WAIT_LOC_NAME = new ColumnDesc("源待料区名称", ColumnDescDef.NAME);
	ColumnDesc SRC_PT_CODE = new ColumnDesc("源车间编码", ColumnDescDef.CODE);
	ColumnDesc SRC_PT_NAME = new ColumnDesc("源车间名称", ColumnDescDef.NAME);
	ColumnDesc SRC_SUP_CODE = new ColumnDesc("源供应商编码", ColumnDescDef.CODE);
	ColumnDesc SRC_SUP_NAME = new ColumnDesc("源供应商名称", ColumnDescDef.NAME);
	ColumnDesc TO_WAIT_LOC_CODE = new ColumnDesc("目的待料区编码", ColumnDescDef.CODE);
	ColumnDesc TO_WAIT_LOC_NAME = new ColumnDesc("目的待料区名称", ColumnDescDef.NAME);
	ColumnDesc TO_PT_CODE = new ColumnDesc("目的车间编码", ColumnDescDef.CODE);
	ColumnDesc TO_PT_NAME = new ColumnDesc("目的车间名称", ColumnDescDef.NAME);
	ColumnDesc TO_SUP_CODE = new ColumnDesc("目的供应商编码", ColumnDescDef.CODE);
	ColumnDesc TO_SUP_NAME = new ColumnDesc("目的供应商名称", ColumnDescDef.NAME);
	ColumnDesc SRC_TRA_POS_NAME = new ColumnDesc("源位置名称", ColumnDescDef.NAME);
	ColumnDesc TO_TRA_POS_NAME = new ColumnDesc("目的位置名称", ColumnDescDef.NAME);
	ColumnDesc TRA_TASK_CODE = new ColumnDesc("转运任务编码", ColumnDescDef.CODE);
	/**
	 * Transfer task status runs 1–3: not transferred, transferring, transferred.
	 */
	ColumnDesc TRA_TASK_STATUS = new ColumnDesc("转运状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未转运");
						c.addMapValue(2, "转运中");
						c.addMapValue(3, "已转运");
					});
	/**
	 * Document status, 1–3: drafting, audited, closed. FLOW_AUDIT_STAT, DISASSY_AUDIT_STAT and
	 * CONT_TRA_AUDIT_STAT repeat these keys. JOB_AUDIT_STAT stops at 2, and AUDIT_STAT below
	 * starts at 0 and inserts "submitted" at 1, so the same label maps to different numbers.
	 */
	ColumnDesc MAS_AUDIT_STAT = new ColumnDesc("单据状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "制单中");
						c.addMapValue(2, "已审核");
						c.addMapValue(3, "已关闭");
					});
	/**
	 * Repair order status: 1 awaiting repair, 2 repair complete.
	 */
	ColumnDesc RP_HD_STAT = new ColumnDesc("维修状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "待维修");
						c.addMapValue(2, "维修完成");
					});
	/**
	 * Repair result reserves 0 for unknown, then 1 pass and 2 fail.
	 */
	ColumnDesc RP_RESULT = new ColumnDesc("维修结果", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(0, "未知");
						c.addMapValue(1, "合格");
						c.addMapValue(2, "不合格");
					});
	/**
	 * Card-merge status (1 not merged, 2 merged), followed by the merge process and the
	 * send-for-repair process columns.
	 */
	ColumnDesc LB_MERGE_STAT = new ColumnDesc("合卡状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未合卡");
						c.addMapValue(2, "已合卡");
					});
	ColumnDesc MERGE_WP_CODE = new ColumnDesc("合卡工序编码", ColumnDescDef.CODE);
	ColumnDesc MERGE_TPWP_ID = new ColumnDesc("合卡工序代码", ColumnDescDef.CODE);
	ColumnDesc RP_WP_CODE = new ColumnDesc("送修工序编码", ColumnDescDef.CODE);
	ColumnDesc RP_LB_QTY = new ColumnDesc("维修后数量", ColumnDescDef.QTY);
	/**
	 * MERGE_WP_NAME and RP_WP_NAME are names declared with the CODE category, as are several other
	 * person-name columns in this file.
	 */
	ColumnDesc MERGE_WP_NAME = new ColumnDesc("合卡工序名称", ColumnDescDef.CODE);
	ColumnDesc RP_WP_NAME = new ColumnDesc("送修工序名称", ColumnDescDef.CODE);
	ColumnDesc TRA_QTY = new ColumnDesc("转运数量", ColumnDescDef.QTY);
	/**
	 * Label transfer status: 1 not transferred, 2 transferred out, 3 transferred in.
	 */
	ColumnDesc TRA_LB_STATUS = new ColumnDesc("标签转运状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未转运");
						c.addMapValue(2, "已转出");
						c.addMapValue(3, "已转入");
					});
	/**
	 * Material requisition columns: code, planned time, planned quantity and the requisitioner.
	 */
	ColumnDesc RCV_CODE = new ColumnDesc("领料单编码", ColumnDescDef.CODE);
	ColumnDesc RCV_TIME = new ColumnDesc("计划领料时间", ColumnDescDef.DATE);
	ColumnDesc RCV_MTRL_QTY = new ColumnDesc("计划领料数量", ColumnDescDef.QTY);
	ColumnDesc RCV_BY = new ColumnDesc("领料人", ColumnDescDef.CODE);
	ColumnDesc CONT_FLOW_CODE = new ColumnDesc("盛具流转编码", ColumnDescDef.CODE);
	/**
	 * Third-party type: 1 supplier, 2 customer.
	 */
	ColumnDesc THIRD_TYPE = new ColumnDesc("第三方商户类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "供应商");
						c.addMapValue(2, "客户");
					});
	ColumnDesc FLOW_AUDIT_STAT = new ColumnDesc("单据状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "制单中");
						c.addMapValue(2, "已审核");
						c.addMapValue(3, "已关闭");
					});
	/**
	 * Flow progress: 1 not started, 2 partly done, 3 done. CONT_CHANGE_STAT and CONT_TRA_STAT
	 * reuse these keys.
	 */
	ColumnDesc FLOW_STAT = new ColumnDesc("流转状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未开始");
						c.addMapValue(2, "部分完成");
						c.addMapValue(3, "已完成");
					});
	/**
	 * Container flow type: 1 lend, 2 return. The lent and returned amounts are kept in the
	 * separate FLOW_OUT_QTY and FLOW_IN_QTY columns.
	 */
	ColumnDesc FLOW_TYPE = new ColumnDesc("流转类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "借出");
						c.addMapValue(2, "归还");
					});
	ColumnDesc CONT_FLOW_TOTAL_ID = new ColumnDesc("盛具流转统计代码", ColumnDescDef.CODE);
	ColumnDesc FLOW_OUT_QTY = new ColumnDesc("借出数量", ColumnDescDef.QTY);
	ColumnDesc FLOW_IN_QTY = new ColumnDesc("归还数量", ColumnDescDef.QTY);
	ColumnDesc FLOW_LPN_ID = new ColumnDesc("流转LPN代码", ColumnDescDef.CODE);
	/**
	 * The sequence number uses INT rather than QTY, which separates whole-number ordinals from
	 * quantities.
	 */
	ColumnDesc SEQ = new ColumnDesc("序号", ColumnDescDef.INT);
	ColumnDesc CONT_NAME = new ColumnDesc("盛具名称", ColumnDescDef.NAME);
	ColumnDesc CONT_DESC = new ColumnDesc("盛具规格", ColumnDescDef.REMARK);
	/**
	 * QTY and CONT_QTY below share the plain "quantity" label but remain distinct descriptors.
	 */
	ColumnDesc QTY = new ColumnDesc("数量", ColumnDescDef.QTY);
	ColumnDesc OUT_CFM_CODE = new ColumnDesc("委外收料确认单编码", ColumnDescDef.CODE);
	ColumnDesc IS_RCV_CFM = new ColumnDesc("已委外收料确认", ColumnDescDef.BOOL);
	ColumnDesc RCV_CFM_BY = new ColumnDesc("委外收料确认人", ColumnDescDef.CODE);
	ColumnDesc RCV_CFM_DATE = new ColumnDesc("委外收料确认时间", ColumnDescDef.DATE);
	/**
	 * Defect judgement keys run 0–5 and then jump to 10 (picking). Values 6–9 have no label here.
	 */
	ColumnDesc NG_JUDGE_TYPE = new ColumnDesc("不良判定类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(0, "未知");
						c.addMapValue(1, "维修");
						c.addMapValue(2, "误判");
						c.addMapValue(3, "报废");
						c.addMapValue(4, "返工");
						c.addMapValue(5, "维修子工艺");
						c.addMapValue(10, "挑选");
					});
	/**
	 * Scrap type: 1 process scrap, 2 material scrap, 3 metallographic scrap.
	 */
	ColumnDesc SCRAP_TYPE = new ColumnDesc("报废类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "工废报废");
						c.addMapValue(2, "料废报废");
						c.addMapValue(3, "金相报废");
					});
	ColumnDesc RCV_CFM_NAME = new ColumnDesc("委外收料确认人名称", ColumnDescDef.CODE);
	/**
	 * Quality confirmation uses 0 for unknown, then 1 stock-in, 2 reject, 3 scrap, 4 specimen.
	 */
	ColumnDesc QC_SCFM_STAT = new ColumnDesc("品质确认状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(0, "未知");
						c.addMapValue(1, "入库");
						c.addMapValue(2, "拒收");
						c.addMapValue(3, "报废");
						c.addMapValue(4, "标本");
					});
	ColumnDesc MO_JOB_CODE = new ColumnDesc("派工单编码", ColumnDescDef.CODE);
	/**
	 * Dispatch type registers only 1 (standard) and 3 (rework dispatch); key 2 has no label.
	 */
	ColumnDesc MO_JOB_TYPE = new ColumnDesc("派工类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "标准派工");
						c.addMapValue(3, "返修派工");
					});
	ColumnDesc REAL_STIME = new ColumnDesc("实际开始时间", ColumnDescDef.DATE);
	ColumnDesc REAL_ETIME = new ColumnDesc("实际完成时间", ColumnDescDef.DATE);
	/**
	 * This document status registers only drafting (1) and audited (2), with no closed state.
	 */
	ColumnDesc JOB_AUDIT_STAT = new ColumnDesc("单据状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "制单中");
						c.addMapValue(2, "已审核");
					});
	/**
	 * Dispatch, completed and uncompleted quantities are independent columns. Nothing here derives
	 * the uncompleted amount from the other two.
	 */
	ColumnDesc JOB_QTY = new ColumnDesc("派工数量", ColumnDescDef.QTY);
	ColumnDesc CMP_QTY = new ColumnDesc("已完成数量", ColumnDescDef.QTY);
	ColumnDesc UNCMP_QTY = new ColumnDesc("未完成数量", ColumnDescDef.QTY);
	/**
	 * Dispatch job status, 1–5: not released, released, in progress, complete, closed.
	 */
	ColumnDesc JOB_DT_STAT = new ColumnDesc("派工作业状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未下达");
						c.addMapValue(2, "已下达");
						c.addMapValue(3, "作业中");
						c.addMapValue(4, "已完成");
						c.addMapValue(5, "已关闭");
					});
	ColumnDesc OUT_SUP_CODE = new ColumnDesc("委外供应商编码", ColumnDescDef.CODE);
	ColumnDesc OUT_SHIP_QTY = new ColumnDesc("委外已发料数量", ColumnDescDef.QTY);
	ColumnDesc OUT_RETURN_QTY = new ColumnDesc("委外已退料数量", ColumnDescDef.QTY);
	ColumnDesc NOW_JOB_QTY = new ColumnDesc("作业中数量", ColumnDescDef.QTY);
	ColumnDesc IS_JOB_CFM = new ColumnDesc("已派工确认", ColumnDescDef.BOOL);
	ColumnDesc JOB_CFM_BY = new ColumnDesc("派工确认人", ColumnDescDef.CODE);
	ColumnDesc JOB_CFM_NAME = new ColumnDesc("派工确认人名称", ColumnDescDef.CODE);
	ColumnDesc JOB_CFM_DATE = new ColumnDesc("派工确认时间", ColumnDescDef.DATE);
	ColumnDesc JOB_SDATE = new ColumnDesc("计划开始时间", ColumnDescDef.DATE);
	ColumnDesc JOB_EDATE = new ColumnDesc("计划完成时间", ColumnDescDef.DATE);
	ColumnDesc OUT_SUP_NAME = new ColumnDesc("委外供应商名称", ColumnDescDef.CODE);
	/**
	 * Dispatch capacity figures: the total already dispatched for the process, the maximum still
	 * dispatchable and the theoretical plan ceiling, all QTY.
	 */
	ColumnDesc JOB_CMP_QTY = new ColumnDesc("工序已派工总数量", ColumnDescDef.QTY);
	ColumnDesc CAN_JOB_QTY = new ColumnDesc("最大可派工数量", ColumnDescDef.QTY);
	ColumnDesc CUR_P_QTY = new ColumnDesc("理论计划数上限", ColumnDescDef.QTY);
	ColumnDesc JOB_IS_CMP_QTY = new ColumnDesc("派工完成数", ColumnDescDef.QTY);
	/**
	 * Label processing status: 1 not processed, 2 processing, 3 done. The label's dispatch,
	 * completed, in-progress and uncompleted quantities follow it.
	 */
	ColumnDesc LB_JOB_STAT = new ColumnDesc("标签加工状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未加工");
						c.addMapValue(2, "加工中");
						c.addMapValue(3, "加工完成");
					});
	ColumnDesc LB_JOB_QTY = new ColumnDesc("标签派工数量", ColumnDescDef.QTY);
	ColumnDesc LB_CMP_QTY = new ColumnDesc("标签完成数量", ColumnDescDef.QTY);
	ColumnDesc NOW_LB_JOB_QTY = new ColumnDesc("加工中数量", ColumnDescDef.QTY);
	ColumnDesc LB_UNCMP_QTY = new ColumnDesc("标签未完成数量", ColumnDescDef.QTY);
	ColumnDesc CONT_CHANGE_CODE = new ColumnDesc("盛具调整编码", ColumnDescDef.CODE);
	/**
	 * This status uses the labels "draft" and "close" rather than the "drafting"/"closed" wording
	 * of the other document statuses, while keeping the 1–3 keys.
	 */
	ColumnDesc CONT_CHANGE_AUDIT_STAT = new ColumnDesc("单据状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "制单");
						c.addMapValue(2, "已审核");
						c.addMapValue(3, "关闭");
					});
	ColumnDesc CONT_CHANGE_STAT = new ColumnDesc("调整状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未开始");
						c.addMapValue(2, "部分完成");
						c.addMapValue(3, "已完成");
					});
	/**
	 * Container adjustment type: 1 add, 2 scrap. Reason and quantity columns follow.
	 */
	ColumnDesc CONT_CHANGE_TYPE = new ColumnDesc("调整类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "新增");
						c.addMapValue(2, "报废");
					});
	ColumnDesc CONT_CHANGE_REASON = new ColumnDesc("调整原因", ColumnDescDef.REMARK);
	ColumnDesc CONT_CHANGE_QTY = new ColumnDesc("调整数量", ColumnDescDef.QTY);
	ColumnDesc DISASSY_CODE = new ColumnDesc("拆卸单编码", ColumnDescDef.CODE);
	ColumnDesc DISASSY_AUDIT_STAT = new ColumnDesc("单据状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "制单中");
						c.addMapValue(2, "已审核");
						c.addMapValue(3, "已关闭");
					});
	/**
	 * Disassembly status, 1–5: not started, in progress, disassembled, confirmed, inspection
	 * submitted.
	 */
	ColumnDesc DISASSY_STAT = new ColumnDesc("拆卸状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未拆卸");
						c.addMapValue(2, "拆卸中");
						c.addMapValue(3, "拆卸完成");
						c.addMapValue(4, "确认完成");
						c.addMapValue(5, "送检完成");
					});
	ColumnDesc DISASSY_QTY = new ColumnDesc("拆卸数量", ColumnDescDef.QTY);
	ColumnDesc NEED_QC = new ColumnDesc("需检验", ColumnDescDef.BOOL);
	ColumnDesc DISASSY_PROD_LPN_ID = new ColumnDesc("拆卸产品LPN代码", ColumnDescDef.CODE);
	ColumnDesc IS_CREATED_MTRL = new ColumnDesc("已生成物料", ColumnDescDef.BOOL);
	ColumnDesc DISASSY_MTRL_LPN_ID = new ColumnDesc("拆卸物料LPN代码", ColumnDescDef.CODE);
	/**
	 * Print status spends key 1 on unknown, so "not printed" is 2 and "printed" is 3; 0 has no
	 * label.
	 */
	ColumnDesc PRINT_STAT = new ColumnDesc("打印状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未知");
						c.addMapValue(2, "未打印");
						c.addMapValue(3, "已打印");
					});
	/**
	 * Inspection-submission status: 1 exempt, 2 not submitted, 3 submitted.
	 */
	ColumnDesc SEND_QC_STAT = new ColumnDesc("送检状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "免检");
						c.addMapValue(2, "未送检");
						c.addMapValue(3, "已送检");
					});
	ColumnDesc IS_SURE = new ColumnDesc("已确认", ColumnDescDef.BOOL);
	/**
	 * Defect item result (1 pass, 2 fail); the measured value itself is stored as a CODE column.
	 */
	ColumnDesc NG_ITEM_RS = new ColumnDesc("结果", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "合格");
						c.addMapValue(2, "不合格");
					});
	ColumnDesc NG_ITEM_VALUE = new ColumnDesc("值", ColumnDescDef.CODE);
	/**
	 * Repair record columns: id, quantity, repairer code and name, date, the label repair quantity
	 * and a detail id.
	 */
	ColumnDesc RP_WP_ID = new ColumnDesc("维修记录代码", ColumnDescDef.CODE);
	ColumnDesc RP_QTY = new ColumnDesc("维修数量", ColumnDescDef.QTY);
	ColumnDesc RP_EM_CODE = new ColumnDesc("维修人", ColumnDescDef.CODE);
	ColumnDesc RP_DATE = new ColumnDesc("维修时间", ColumnDescDef.DATE);
	ColumnDesc RP_EM_NAME = new ColumnDesc("维修人名称", ColumnDescDef.CODE);
	ColumnDesc LB_RP_QTY = new ColumnDesc("标签维修数量", ColumnDescDef.QTY);
	ColumnDesc RP_WP_DT_ID = new ColumnDesc("维修记录明细代码", ColumnDescDef.CODE);
	ColumnDesc MTRL_CHANGE_CODE = new ColumnDesc("转换单编码", ColumnDescDef.CODE);
	/**
	 * Conversion type is 1 one-to-one or 2 many-to-one. MTRL_CHANGE_TYPE below marks a material
	 * line as before (1) or after (2) conversion, and GROUP_NO is an INT group number.
	 */
	ColumnDesc CHANGE_TYPE = new ColumnDesc("转换类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "一转一");
						c.addMapValue(2, "多转一");
					});
	ColumnDesc MTRL_CHANGE_STAT = new ColumnDesc("转换状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未转换");
						c.addMapValue(2, "转换中");
						c.addMapValue(3, "已完成");
					});
	ColumnDesc GROUP_NO = new ColumnDesc("分组", ColumnDescDef.INT);
	ColumnDesc MTRL_CHANGE_TYPE = new ColumnDesc("物料转换类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "转换前物料");
						c.addMapValue(2, "转换后物料");
					});
	ColumnDesc CHANGE_QTY = new ColumnDesc("转换数量", ColumnDescDef.QTY);
	ColumnDesc CAST_NO = new ColumnDesc("铸造炉号", ColumnDescDef.CODE);
	ColumnDesc FRGD_LOTNO = new ColumnDesc("锻造批号", ColumnDescDef.CODE);
	/**
	 * LPN conversion status is zero-based: 0 not converted, 1 converted.
	 */
	ColumnDesc LPN_CHANGE_STAT = new ColumnDesc("LPN转换状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(0, "未转换");
						c.addMapValue(1, "已转换");
					});
	/**
	 * Working-hour record: shift code, hours as QTY and a start time. Year, month and day are
	 * declared as CODE rather than INT.
	 */
	ColumnDesc WP_WH_ID = new ColumnDesc("工序工时代码", ColumnDescDef.CODE);
	ColumnDesc BJ_CODE = new ColumnDesc("班次编码", ColumnDescDef.CODE);
	ColumnDesc HOURS = new ColumnDesc("工时", ColumnDescDef.QTY);
	ColumnDesc BEGIN_TIME = new ColumnDesc("开始时间", ColumnDescDef.DATE);
	ColumnDesc WORK_YEAR = new ColumnDesc("工作年", ColumnDescDef.CODE);
	ColumnDesc WORK_MONTH = new ColumnDesc("工作月", ColumnDescDef.CODE);
	ColumnDesc WORK_DAY = new ColumnDesc("工作日", ColumnDescDef.CODE);
	ColumnDesc LBRP_MERGE_ID = new ColumnDesc("标签维修合卡代码", ColumnDescDef.CODE);
	/**
	 * The requisition confirmation flag plus who confirmed it and when, mirroring the outsourcing
	 * receipt and dispatch confirmation groups above.
	 */
	ColumnDesc IS_RCV_MCFM = new ColumnDesc("已领料确认", ColumnDescDef.BOOL);
	ColumnDesc RCV_MCFM_BY = new ColumnDesc("领料确认人", ColumnDescDef.CODE);
	ColumnDesc RCV_MCFM_NAME = new ColumnDesc("领料确认人名称", ColumnDescDef.CODE);
	ColumnDesc RCV_MCFM_DATE = new ColumnDesc("领料确认时间", ColumnDescDef.DATE);
	ColumnDesc MAS_RP_NG_ID = new ColumnDesc("维修单不良代码", ColumnDescDef.CODE);
	ColumnDesc LBWP_QC_ID = new ColumnDesc("标签流转检验记录代码", ColumnDescDef.CODE);
	ColumnDesc DRAW_GET_ID = new ColumnDesc("工艺文件领用代码", ColumnDescDef.CODE);
	/**
	 * Process-file issue status: 1 issued, 2 partly returned, 3 fully returned. T_RES_QTY holds
	 * the amount returned so far.
	 */
	ColumnDesc GET_STAT = new ColumnDesc("领用状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "已领用");
						c.addMapValue(2, "部分归还");
						c.addMapValue(3, "归还完成");
					});
	ColumnDesc T_RES_QTY = new ColumnDesc("已归还数量", ColumnDescDef.QTY);
	ColumnDesc DRAW_RES_ID = new ColumnDesc("工艺文件归还代码", ColumnDescDef.CODE);
	ColumnDesc CONT_MTYPE_CODE = new ColumnDesc("盛具分类编码", ColumnDescDef.CODE);
	ColumnDesc CONT_MTYPE_NAME = new ColumnDesc("盛具分类名称", ColumnDescDef.NAME);
	ColumnDesc CONT_MD_NAME = new ColumnDesc("盛具型号名称", ColumnDescDef.NAME);
	/**
	 * Container special category (1 ordinary container, 2 bin) and management mode (1 by id, 2 by
	 * quantity).
	 */
	ColumnDesc CONT_MD_TYPE = new ColumnDesc("盛具特殊分类", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "普通盛具");
						c.addMapValue(2, "料箱");
					});
	ColumnDesc CONT_MG_TYPE = new ColumnDesc("管理方式", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "ID管理");
						c.addMapValue(2, "数量管理");
					});
	/**
	 * Container status is zero-based: 0 normal, 1 scrapped.
	 */
	ColumnDesc CONT_STAT = new ColumnDesc("状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(0, "正常");
						c.addMapValue(1, "报废");
					});
	/**
	 * Container source uses 0 manual, 1 incoming stock-in, 2 third-party system. WP_OUT_SOURCE
	 * gives similar labels the keys 1 and 4, so the two mappings cannot be used interchangeably.
	 */
	ColumnDesc CONT_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(0, "手动创建");
						c.addMapValue(1, "来料入库");
						c.addMapValue(2, "第三方系统");
					});
	ColumnDesc NUM_STOCK_ID = new ColumnDesc("盛具库存代码", ColumnDescDef.CODE);
	ColumnDesc CONT_QTY = new ColumnDesc("数量", ColumnDescDef.QTY);
	/**
	 * Per-model totals: overall, qualified and scrapped counts. No sum rule between them is
	 * enforced here.
	 */
	ColumnDesc CONT_MD_TOTAL_QTY = new ColumnDesc("盛具型号总数量", ColumnDescDef.QTY);
	ColumnDesc CONT_PT_QTY = new ColumnDesc("盛具型号合格总数量", ColumnDescDef.QTY);
	ColumnDesc CONT_BT_QTY = new ColumnDesc("盛具型号报废总数量", ColumnDescDef.QTY);
	ColumnDesc SRC_TRX_CODE = new ColumnDesc("来源单据编码", ColumnDescDef.CODE);
	ColumnDesc SRC_TRX_SEQ = new ColumnDesc("来源序号", ColumnDescDef.INT);
	ColumnDesc MAS_MODEL_CODE = new ColumnDesc("型号编码", ColumnDescDef.CODE);
	ColumnDesc MK_SN = new ColumnDesc("出厂序列号", ColumnDescDef.CODE);
	/**
	 * Model source: 1 container, 2 other.
	 */
	ColumnDesc MAS_MODEL_SRC = new ColumnDesc("来源", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "盛具");
						c.addMapValue(2, "其它");
					});
	/**
	 * Container transfer columns: source and destination warehouse pairs and receiving and sending
	 * department pairs.
	 */
	ColumnDesc CONT_TRA_CODE = new ColumnDesc("盛具转运编码", ColumnDescDef.CODE);
	ColumnDesc SRC_STORE_CODE = new ColumnDesc("源仓库编码", ColumnDescDef.CODE);
	ColumnDesc SRC_STORE_NAME = new ColumnDesc("源仓库名称", ColumnDescDef.NAME);
	ColumnDesc TO_STORE_CODE = new ColumnDesc("目的仓库编码", ColumnDescDef.CODE);
	ColumnDesc TO_STORE_NAME = new ColumnDesc("目的仓库名称", ColumnDescDef.NAME);
	ColumnDesc IN_DEPT_CODE = new ColumnDesc("调入部门编码", ColumnDescDef.CODE);
	ColumnDesc IN_DEPT_NAME = new ColumnDesc("调入部门名称", ColumnDescDef.NAME);
	ColumnDesc OUT_DEPT_CODE = new ColumnDesc("调出部门编码", ColumnDescDef.CODE);
	ColumnDesc OUT_DEPT_NAME = new ColumnDesc("调出部门名称", ColumnDescDef.NAME);
	ColumnDesc CONT_TRA_AUDIT_STAT = new ColumnDesc("单据状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "制单中");
						c.addMapValue(2, "已审核");
						c.addMapValue(3, "已关闭");
					});
	ColumnDesc CONT_TRA_STAT = new ColumnDesc("转运状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "未开始");
						c.addMapValue(2, "部分完成");
						c.addMapValue(3, "已完成");
					});
	ColumnDesc CONT_TRA_QTY = new ColumnDesc("转运数量", ColumnDescDef.QTY);
	ColumnDesc TRA_LPN_ID = new ColumnDesc("转运LPN代码", ColumnDescDef.CODE);
	/**
	 * Container document type: 1 stock-in, 2 scrap.
	 */
	ColumnDesc CONT_AUDIT_TYPE = new ColumnDesc("类型", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "入库");
						c.addMapValue(2, "报废");
					});
	/**
	 * This status is the one that starts at 0 and adds "submitted" at 1, which shifts audited and
	 * closed to 2 and 3.
	 */
	ColumnDesc AUDIT_STAT = new ColumnDesc("单据状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(0, "制单中");
						c.addMapValue(1, "已提交");
						c.addMapValue(2, "已审核");
						c.addMapValue(3, "已关闭");
					});
	/**
	 * Document source: 1 manual, 2 automatically generated.
	 */
	ColumnDesc AUDIT_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "手动建单");
						c.addMapValue(2, "自动生成");
					});
	ColumnDesc AUDIT_CODE = new ColumnDesc("单据编码", ColumnDescDef.CODE);
	ColumnDesc IS_STORE_CFM = new ColumnDesc("已确认", ColumnDescDef.BOOL);
	ColumnDesc AU_FM_QTY = new ColumnDesc("确认数量", ColumnDescDef.QTY);
	/**
	 * Maximum and minimum furnace load are separate QTY columns. Their order, minimum not above
	 * maximum, is not checked in these declarations.
	 */
	ColumnDesc MAX_HEAT_WQTY = new ColumnDesc("最大装炉量", ColumnDescDef.QTY);
	ColumnDesc MIN_HEAT_WQTY = new ColumnDesc("最小装炉量", ColumnDescDef.QTY);
	ColumnDesc PROD_FIX = new ColumnDesc("指定产品", ColumnDescDef.BOOL);
	ColumnDesc UNIT_WQTY = new ColumnDesc("单位重量", ColumnDescDef.QTY);
	/**
	 * Shortage order columns: the shortage quantity, the original label quantity and the
	 * responsible process and person.
	 */
	ColumnDesc LB_LACK_CODE = new ColumnDesc("差缺单编码", ColumnDescDef.CODE);
	ColumnDesc LACK_QTY = new ColumnDesc("差缺数量", ColumnDescDef.QTY);
	ColumnDesc SRC_LB_QTY = new ColumnDesc("原标签数量", ColumnDescDef.QTY);
	ColumnDesc LACK_MO_TPWP_ID = new ColumnDesc("差缺责任工序代码", ColumnDescDef.CODE);
	ColumnDesc LACK_WP_CODE = new ColumnDesc("差缺责任工序编码", ColumnDescDef.CODE);
	ColumnDesc LACK_USER_CODE = new ColumnDesc("差缺责任人", ColumnDescDef.CODE);
	/**
	 * Shortage source, 1–5: heat-treatment racking, work report, outsourcing issue, outsourcing
	 * receipt, product stock-in.
	 */
	ColumnDesc LACK_SOURCE = new ColumnDesc("来源", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "热处理上架");
						c.addMapValue(2, "报工");
						c.addMapValue(3, "工序委外发料");
						c.addMapValue(4, "工序委外收料");
						c.addMapValue(5, "产品入库");
					});
	/**
	 * Shortage confirmation: 1 pending, 2 confirmed, 3 rejected. The rejection reason is held in
	 * REJECT_REASON.
	 */
	ColumnDesc LACK_SURE_STAT = new ColumnDesc("确认状态", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "待确认");
						c.addMapValue(2, "已确认");
						c.addMapValue(3, "驳回");
					});
	ColumnDesc REJECT_REASON = new ColumnDesc("驳回原因", ColumnDescDef.REMARK);
	ColumnDesc SURE_BY = new ColumnDesc("确认人", ColumnDescDef.CODE);
	ColumnDesc SURE_DATE = new ColumnDesc("确认时间", ColumnDescDef.DATE);
	ColumnDesc SURE_NAME = new ColumnDesc("确认人名称", ColumnDescDef.NAME);
	ColumnDesc LACK_USER_NAME = new ColumnDesc("差缺责任人名称", ColumnDescDef.NAME);
	ColumnDesc LACK_WP_NAME = new ColumnDesc("差缺责任工序名称", ColumnDescDef.NAME);
	/**
	 * This is the only mapping here whose addMapValue calls pass a third argument, a '#'-prefixed
	 * hex string, after the label: 1 all pass, 2 all fail, 3 specified pass quantity.
	 */
	ColumnDesc MAS_WP_RS = new ColumnDesc("过站结果", ColumnDescDef.STAT,
			c -> {
						c.addMapValue(1, "全部合格", "#5CB85C");
						c.addMapValue(2, "全部不合格", "#d9534f");
						c.addMapValue(3, "指定过站数量", "#FF6837");
					});
	/**
	 * The outsourcing shortage and receipt-confirmation quantities close the list as plain QTY
	 * columns.
	 */
	ColumnDesc OUT_LACK_QTY = new ColumnDesc("委外差缺数量", ColumnDescDef.QTY);
	ColumnDesc RCV_SURE_QTY = new ColumnDesc("收料确认数量", ColumnDescDef.QTY);

}
