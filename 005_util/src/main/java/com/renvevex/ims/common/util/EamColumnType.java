/*
 * Defines the EAM code values as public static final constants: lowercase selector-key strings in
 * SelectorCode and small int codes in the other nested classes, one class per status, type or
 * category field. None of the classes has methods or state; each group is a closed list that a
 * stored number is compared against. The groups follow no shared numbering rule: some start at 0
 * and some at 1, and the same meaning can carry different numbers in different groups, so a value
 * must be read with the group it came from.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.util.CoreUtils;

/**
 * Only a namespace for the nested groups. Every code except CURRENT_VERSION is a compile-time
 * constant, so code elsewhere gets the value copied in when it is compiled and does not see a
 * change here until it is rebuilt.
 */
public class EamColumnType {
	/**
	 * Computed by a call when EamColumnType is initialized, so it is read at run time rather than
	 * copied into callers like the other constants.
	 */
	public static final String CURRENT_VERSION = CoreUtils.version6_5_0();
	
	/**
	 * Each string equals its own field name in lower case, e.g. EAM_PO_HD is "eam_po_hd", and no
	 * two keys repeat. Being strings, they must be compared with equals, not ==.
	 */
	public static final class SelectorCode {
		/** 工具申请单申请详情OA审批的样式选择器Selector */
		public static final String EAM_MTOOL_MT_HD = "eam_mtool_mt_hd";
		
		/** 工具申请单盘存结果耗损工具（合格证）OA审批的样式选择器Selector */
		public static final String EAM_MTOOL_MT_PJ = "eam_mtool_mt_pj";
		
		/** 备件申请单OA审批的样式选择器Selector */
		public static final String EAM_SPARE_MT_HD = "eam_spare_mt_hd";
		
		/** 管理-采购-订单 **/
		public static final String EAM_PO_HD = "eam_po_hd";
		
		/** 管理-采购-检查	订单明细已全部转换成进货数 **/
		public static final String EAM_PO_HD_4_DT_PO_QTY_GT_EAM_PLANIN_QTY = "eam_po_hd_4_dt_po_qty_gt_eam_planin_qty";
		
		/** 更新加工负责人，检查已入库数量大于0 */
		public static final String EAM_PO_HD_DT_FACTIN_QTY_GT_ZERO =  "eam_po_hd_dt_factin_qty_gt_zero";
		
		/** 领料单-备件或工具**/
		public static final String EAM_AU_MMD_HD = "eam_au_mmd_hd";

		/** 领料单-备件或工具(pda)-验收入库 **/
		public static final String EAM_AU_MMD_HD_PDA = "eam_au_mmd_hd_pda";
		
		/** 领料单-备件或工具(pda)-无编码 **/
		public static final String MMD_CODE_BY_EAM_AU_MMD_DT_PDA = "mmd_code_by_eam_au_mmd_dt_pda";
		
		/** 领料单-备件或工具(pda)-有编码/随行卡 **/
		public static final String SMD_CODE_BY_EAM_AU_SMD_DT = "smd_code_by_eam_au_smd_dt";
		
		/** 领料单-智能下的随行卡工具 **/
		public static final String EAM_AU_SMD_HD_SMD_MG_TYPE = "eam_au_smd_hd_smd_mg_type";
		
		/** 领料单-智能下的随机卡出入库-pda **/
		public static final String EAM_AU_SMD_HD_QUANTITY = "eam_au_smd_hd_quantity";
		
		/** 领料单-智能下的随机卡出入库-pda */
		public static final String EAM_AU_SMD_HD_OUT_BILL_ID = "eam_au_smd_hd_out_bill_id";
		
		/** 管理-采购-明细 **/
		public static final String EAM_PO_DT = "eam_po_dt";
		
		/** 管理-采购-验收 		订单明细已全部转换成进货数  */
		public static final String EAM_PO_DT_PO_QTY_GT_EAM_PLANIN_QTY = "eam_po_dt_po_qty_gt_eam_planin_qty";
		
		/** 领料单-明细-工具或备件的选择器 **/
		public static final String EAM_AU_SMD_HD = "eam_au_smd_hd";
		
		/** 设备领用单 */
		public static final String EAM_AU_DMD_HD = "eam_au_dmd_hd";
		
		/** 设备领用单-明细 */
		public static final String EAM_AU_DMD_DT = "eam_au_dmd_dt";
		
		/** 备件详情-选择项目 */
		public static final String EAM_SPARE_MT_PJ = "eam_spare_mt_pj";
		
		/** 设备详情-选择项目 */
		public static final String EAM_DEV_MT_PJ = "eam_dev_mt_pj";
		
		/** 领料单-智能下的随机卡出入库-pda **/
		public static final String EAM_AU_SMD_HD_OUT_BILL_QUANTITY = "eam_au_smd_hd_out_bill_quantity";
		
		/** 领料单-备件或工具(pda-申请出库)-无编码 **/
		public static final String EAM_AU_MMD_HD_4_PDA_ISSUE_REQ_BILL = "eam_au_mmd_hd_4_pda_issue_req_bill";
		
		/** EAM-入库单-明细-维修、校准、设备的选择器 **/
		public static final String EAM_MN_HD = "eam_mn_hd";
		 
		/** EAM-入库单-明细并根据ID查询 **/
		public static final String EAM_MN_HD_BY_ID = "eam_mn_hd_by_id";
		
		/** EAM-出入库：退货入库单-明细-设备的选择器并根据ID查询 **/
		public static final String EAM_MN_HD_RETURN_BY_ID = "eam_mn_hd_return_by_id";
		
		/** EAM-出入库：退货入库单-明细-工具或备件的选择器并根据数量查询 **/
		public static final String EAM_MN_HD_RETURN_BY_QTY = "eam_mn_hd_return_by_qty";
		
		/**  入库单-明细-选择生成的出库单 **/
		public static final String EAM_MN_HD_EAM_MN_CODE = "eam_mn_hd_eam_mn_code";
		
		/**  EAM-出入库：报废出库单-明细-设备的选择器-并根据ID查询  */
		public static final String EAM_MN_HD_SCRAP_BY_ID = "eam_mn_hd_scrap_by_id";

		/**  EAM-出入库：报废出库单-明细-备件或工具的选择器-并根据数量查询  */
		public static final String EAM_MN_HD_SCRAP_BY_QTY = "eam_mn_hd_scrap_by_qty";
		
		/** pda下推维修设备单号 */
		public static final String EAM_PDA_EXTERNAL_REPAIR = "eam_pda_external_repair";
		
		/** 预留 */
		public static final String EAM_RP = "eam_rp";
		
		/** 外校出库单单据弹出商品 */
		public static final String EAM_MN_HD_EXTERNAL_CALIBRATION = "eam_mn_hd_external_calibration";
		
		/** 设备领取单 */
		public static final String EAM_AU_DMD_HD_PDA = "eam_au_dmd_hd_pda";
		
		/** 设备领用单 */
		public static final String EAM_AU_DMD_DT_PDA = "eam_au_dmd_dt_pda";
		
		/** EAM出入库-出库单- 点击商品编码查询查询项目 */
		public static final String EAM_AU_SMD_HD_OUT_QTY = "eam_au_smd_hd_out_qty";
		
		/** 设备档案-选择项目 */
		public static final String EAM_UK_HD_DEV = "eam_uk_hd_dev";
		
		/** 工装档案-选择项目 */
		public static final String EAM_UK_HD_MTOOL = "eam_uk_hd_mtool";
		
		/** 备件档案-选择项目 */
		public static final String EAM_UK_HD_SPARE = "eam_uk_hd_spare";
		
		/** 设备、工装、备件档案-选择名称编码 */
		public static final String EAM_CODE_DEV_MTOOL_SPARE = "eam_code_dev_mtool_spare";
		
		/** 设备、工装、备件档案-型号编码 */
		public static final String EAM_MODEL_CODE_DEV_MTOOL_SPARE = "eam_model_code_dev_mtool_spare";
		
		/** 盘点方案表eam_ts_sch选择器 **/
		public static final String EAM_TS_SCH = "eam_ts_sch";
		/** 盘点头表eam_ts_hd选择器  **/
		public static final String EAM_TS_HD = "eam_ts_hd";
		
		/** 设备资产明细-设备点检项目-前端-查看按钮 选择器  **/
		public static final String EAM_DEV_MT_HD_PCB = "eam_dev_mt_hd_pcb";
		
		/** 设备资产明细-设备点检项目-用户界面 选择器  **/
		public static final String EAM_DEV_MT_PJ_PCB = "eam_dev_mt_pj_pcb";		
	}
	
	/** 保养周期类型 **/
	public static class UkCycType {
		/**
		 * Codes 0 to 6 run from hourly checks to yearly maintenance by growing interval, but
		 * OTHER_MAINTAIN (7) sits outside that order, so a numeric comparison only ranks cycles
		 * below 7.
		 */
		public static final int HOUR_CHECK = 0;  	// 每时点检
		public static final int SPOT_CHECK = 1; 	// 班点检
		public static final int WEEK_MAINTAIN = 2; 	// 每周维护
		public static final int MONTH_MAINTAIN = 3; // 定期每月
		public static final int QUARTER_YEAR_MAINTAIN = 4;  // 每季度 
		public static final int HALF_YEAR_MAINTAIN = 5; 	// 每半年
		public static final int YEAR_MAINTAIN = 6; 			// 年保
		public static final int OTHER_MAINTAIN = 7; 		// 其它
	}
	
	/** 保养方式（手动或指定计划） **/
	public static class UkMtd {
		public static final int GENERAL = 1;
		public static final int ASSIGN = 2;
	}
	
	/**  工装盘点项目类型 **/
	public static class MtoolPjType {
		/**
		 * Same numbers and meanings as PjType below (0 normal, 1 tension, 2 flatness, 3 other),
		 * yet the two groups are separate, so changing one does not change the other.
		 */
		public static final int NORMAL = 0; // 正常
		public static final int TENSION = 1;// 张力
		public static final int PLANENESS = 2;// 平面度
		public static final int OTHER = 3;// 其它
	}
	
	/**  设备盘点项目类型 **/
	public static class PjType {
		public static final int NORMAL = 0; // 正常
		public static final int TENSION = 1;// 张力
		public static final int PLANENESS = 2;// 平面度
		public static final int OTHER = 3;// 其它
	}
	
	/**  特殊（临时）备件盘点项目类型 **/
	public static class SpPjType {
		/**
		 * Uses only 0 and 3, which line up by number with NORMAL and OTHER in the two project-type
		 * groups above; 1 and 2 have no meaning in this group.
		 */
		public static final int ROUTINE_MAINTAIN = 0; // 例行保养或定期保全
		public static final int OTHER_MAINTAIN = 3;// 其它维护
	}
	
	/**  设备或工装默认档案编码来源 1:来源DMD 2:来源MMD 3:来源SMD **/
	public static class EamModelSrc {
		/**
		 * Sources run DMD 1, MMD 2, SMD 3, the reverse of PoType, where SMD_PO is 1 and DMD_PO is
		 * 3. A model source and a purchase type therefore cannot be converted by copying the
		 * number.
		 */
		public static final int DMD = 1;
		public static final int MMD = 2;
		public static final int SMD = 3;
	}
	
	/** 采购类型（1：智能，2：三码，3：设备，4：容器）**/
	public static class PoType {
		public static final int SMD_PO = 1;
		public static final int MMD_PO = 2;
		public static final int DMD_PO = 3;
		public static final int CMD_PO = 4;//容器处理方式
	}
		
	/** 采购状态（0，录入中；1，已提交；2，已审核 3、已关闭） **/
	public static class PoStat {
		/**
		 * Same four numbers as AuditStat and EamMnStat: 0 entering, 1 submitted, 2 checked, 3
		 * closed.
		 */
		public static final int ING = 0;
		public static final int SUBMITTED = 1;
		public static final int CHECKED = 2;
		public static final int CLOSED = 3;
	}
	
	/** 入RU状态（0，未入RU；1，入RU中；2，已入RU；） */
	public static class RuStat {
		/**
		 * NO_RU is 0, so an int field left at its default reads as not yet entered.
		 */
		public static final int NO_RU = 0;
		public static final int IN_RU = 1;
		public static final int ALREADY_RU = 2;
	}
	
	/** 出入库单据的类型，1，入库；2，出库；3，归还  */
	public static class AuditType {
		/**
		 * The codes are 1 inbound, 2 outbound and 3 return. There is no 0, so a default of 0
		 * matches none of them.
		 */
		public static final int WAREHOUSING = 1;
		public static final int ISSUE = 2;
		public static final int RETURN = 3;
	}
	
	/** 出入库单据的状态，0，录入中；1，已提交；2，已审核 3、已关闭  */
	public static class AuditStat {
		public static final int ING = 0;
		public static final int SUBMITTED = 1;
		public static final int CHECKED = 2;
		public static final int CLOSED = 3;
	}
	
	/** 管理-自动化仓库管理-领料单-工装或备件-明细，1:手工， 2：设备单据入库完成自动生成，EAM_SPARE_MT_HD无效*/
	public static class AuditSrcType {
		public static final int MANUAL = 1;
		public static final int AUTOMATIC = 2;
	}
	
	/**  智能质检状态（1、未质检；2、质检完成  3、部分质检） **/
	public static class SmqcStat {
		/**
		 * Starts at 1 for not inspected, whereas AuQcStat below uses 0 for that state and has no
		 * partial value. PART_INSPECT is 3, after COMPLETE, so the codes do not grow with
		 * progress.
		 */
		public static final int UNDONE = 1;
		public static final int COMPLETE = 2;
		public static final int PART_INSPECT = 3;
	}
	
	/** 接收状态（0，未接收；1，正在接收；2，接收完成 **/
	public static class EamRcvStat {
		/**
		 * EamRcvStat and EamRtnStat share 0 not started, 1 in progress and 2 complete, so progress
		 * can be compared numerically within each.
		 */
		public static final int UNDONE = 0;
		public static final int ING = 1;
		public static final int COMPLETE = 2;
	}
	
	/** 归还状态（0，未归还；1，正在归还；2，归还完成 **/
	public static class EamRtnStat {
		public static final int UNDONE = 0;
		public static final int ING = 1;
		public static final int COMPLETE = 2;
	}
		
	/** 出库单明细质检状态（0，未质检；1，质检完成） **/
	public static class AuQcStat {
		public static final int UNDONE = 0;
		public static final int COMPLETE = 1;
	}
	
	/** 资产档案联动标准-RS **/
	public static class UkRs {
		/**
		 * Here, as in PIR, UkStat and UkDevStat, 0 is UNKNOW, so a zero in these groups stands for
		 * an unknown state rather than a real one.
		 */
		public static final int UNKNOW = 0;  
		public static final int NORMAL = 1;
		public static final int MAINTAIN = 2;
	}
	
	/** 资产档案联动标准-PIR **/
	public static class PIR {
		/**
		 * A lower code is a higher priority: HIGHEST is 1 and LOW is 4, so an ascending sort puts
		 * the most urgent first.
		 */
		public static final int UNKNOW = 0;  
		public static final int HIGHEST = 1;
		public static final int HIGH = 2;
		public static final int MIDDLE = 3;
		public static final int LOW = 4;
	}
	
	/** 设备工作单状态 0-未知 1-未处理 2-处理中 3-处理完成  4-已取消**/
	public static class UkStat {
		/**
		 * Codes 1 to 3 follow the order of handling, but CANCEL is 4, so a test such as stat >=
		 * FINISH also matches cancelled orders.
		 */
		public static final int UNKNOW = 0;  
		public static final int UNDEAL = 1;
		public static final int DOING = 2;
		public static final int FINISH = 3;
		public static final int CANCEL = 4;
	}
	
	/** 计划类型 1-计划 2-手动**/
	public static class PlanType {
		public static final int PLAN = 1;  
		public static final int MANUAL = 2;
	}
	
	/** 设备点检状态-ToolMaintainDtPjRs **/
	public static class UkDevStat {
		/**
		 * GOOD is 2 and BAD is 1, so the numbers do not rank condition; SICK at 3 is not better
		 * than GOOD.
		 */
		public static final int UNKNOW = 0;  
		public static final int BAD = 1;
		public static final int GOOD = 2;
		public static final int SICK = 3;
	}
	
	/** EAM-出入库：单据类型 1-外修 2-内修 3-报废 4-外校出库单 5-出库单 6-调拨单 7-内校出库单 8-退货入库单 **/
	public static class EamMnType {
		/** 外修入库单 1-发货  不参与zmd3 **/
		public static final int EXTERNAL_REPAIR_BILL = 1;  
		/** 内修入库单 1-发货  不参与zmd3  **/
		public static final int INSIDE_REPAIR_BILL = 2;
		/** 报废出库单 2-报废 2-领用 zmd3 **/
		public static final int SCRAP_BILL = 3;  
		/** EAM-出入库：外校（外检）出库单 1-外校  不参与zmd3，没有序列号 **/
		public static final int EXTERNAL_CALIBRATION_BILL = 4;  
		/** EAM-出入库：出库单 **/
		public static final int OUT_WAREHOUSE_BILL = 5; 
		/** EAM-出入库：调拨单 无编码 **/
		public static final int ALLOCATION_BILL = 6;
		/**  EAM-出入库：内校（内检）出库单 1-内校 不参与zmd3**/
		public static final int INNER_CALIBRATION_BILL = 7;
		/**  EAM-出入库：退货入库单 无序列号码 **/
		public static final int RETURN_BILL = 8;
	}
	
	/** EAM-出入库：入库单  source必填项列表   **/
	public static class EamMnSrcType {
		public static final int MANUAL = 1;
		public static final int AUTOMATIC = 2;
		/**  跟进外修出库单UI列表新增-ERP预留来源类型  **/
		public static final int ERP_PUSH = 3;
		/**  调拨单源仓库库区(planned/1) 默认 来源单号 16位时间戳   **/
		public static final int ALLOCATION_BILL = 4;
	}
	
	/**  EAM-出入库：设备状态 0-维修 1-正常 2-不良 3-外校 4-内校 **/
	public static class DevidRs {
		/**
		 * Here 0 is REPAIR, a real state, not unknown as in the groups above, so an unset zero
		 * cannot be told apart from a device under repair.
		 */
		public static final int REPAIR = 0;
		public static final int NORMAL = 1;  
		public static final int POOR = 2;  
		public static final int EXTERNAL_CALIBRATION = 3;  
		public static final int INNER_CALIBRATION = 4;  
	}
	/** tension_type1：1：第一只角 elasticity：外校弹簧系数、tension1：外校张力、planeness：平面度 **/
	public static class TensionType {
		/**
		 * The four corners take 1 to 4 in order, so a corner number is its own code; CORE follows
		 * at 5.
		 */
		public static final int CORNER_1 = 1;  
		public static final int CORNER_2 = 2;
		public static final int CORNER_3 = 3;  
		public static final int CORNER_4 = 4;
		public static final int CORE = 5;  
	}
	
	/** 出入库单据的状态，0，录入中；1，已提交；2，已审核 3、已关闭  */
	public static class EamMnStat {
		/**  tab未出库（status=0，1） **/
		public static final int ING = 0;
		/**  tab，出库（status=0，1），已逻辑删除下推单据，此时单据无法编辑  **/
		public static final int SUBMITTED = 1;
		/**  tab已出库（status=5，2） **/
		public static final int CHECKED = 2;
		/**  终审驳回不出现列表中看到，直接删除（status=4，5）  **/
		public static final int CLOSED = 3;
		
	}
	
	/**  质检标准 1：设备进场 2：工装进场 3：备件进场 4：设备收集前 5：工装收集前 6：备件收集前 
	 * 7：设备保养后 8：工装保养后 9：备件保养后 10：设备归还后 11：工装归还后 12：备件归还后 **/
	public static class QcType {
		/**
		 * Codes come in triples per stage, in the order device, tooling, spare: code = 3 × stage +
		 * kind, where stage runs 0 entry, 1 before collect, 2 after maintain, 3 after return and
		 * kind runs 1 to 3. For example, spare after return is 3 × 3 + 3 = 12.
		 */
		public static final int DEV_IN = 1;
		public static final int MTOOL_IN = 2;
		public static final int SPARE_IN = 3;
		public static final int DEV_BEFORE_COLLECT = 4;  
		public static final int MTOOL_BEFORE_COLLECT = 5;
		public static final int SPARE_BEFORE_COLLECT = 6;
		public static final int DEV_AFTER_MAINTAIN = 7;
		public static final int MTOOL_AFTER_MAINTAIN = 8;
		public static final int SPARE_AFTER_MAINTAIN = 9;
		public static final int DEV_AFTER_RETURN = 10;  
		public static final int MTOOL_AFTER_RETURN = 11;
		public static final int SPARE_AFTER_RETURN = 12;
	}
	
	/** 报修单-RP 维修结果状态（未知、正常、故障、报废） **/
	public static class RpRsStat {
		public static final int UNKNOW = 0; // 未知
		public static final int NORMAL = 1; // 正常
		public static final int SICK = 2; // 故障
		public static final int SCRAP = 3; // 报废
	}
	
	/** 报修单-RP 状态（未处理、通知领用但未领用、已领用待维修、维修中、维修完成待打分、已关闭） **/
	public static class RpStat {
		/**
		 * Starts at 1 and runs in workflow order to CLOSED at 6; no code is 0.
		 */
		public static final int UNDONE = 1;          // 未处理
		public static final int WAIT_RECEIVE = 2;    // 通知领用但未领用
		public static final int WAIT_MAINTAIN = 3;   // 已领用待维修
		public static final int MAINTAIN_IN = 4;     // 维修中
		public static final int WAIT_SCORE = 5;      // 维修完成待打分
		public static final int CLOSED = 6;          // 已关闭
	}
	
	/** 报修单-影响等级分类 **/
	public static class InfluenceGradeStat {
		public static final int GENERAL = 1; // 一般影响
		public static final int SERIOUS = 2; // 严重影响
		public static final int MAJOR = 3; // 重点关注
	}

	/** 维修分配部门人员类型 **/
	public static class AssignType {
		public static final int LAUNCH = 1;   // 发起
		public static final int REASSIGN = 2; // 分发
		public static final int FALLBACK = 3; // 回退
	}
	
	/** 维修通知部门 **/
	public static class RpRevStat {
		public static final int UNDONE = 1; // 未处理
		public static final int COMPLETE = 2; // 已处理
	}
	
	/** 设备或工装的附件 **/
	public static class AttType {
		public static final int FAULT = 1; // 故障类
		public static final int MAINTAIN = 2; // 维修类
		public static final int SCORE = 3; // 打分类
	}
	
	/** 备件使用状态 **/
	public static class SpareUsStat {
		/**
		 * SpareUsStat and MtoolUsStat hold the same two codes, 1 online and 2 offline.
		 */
		public static final int ONLINE = 1; // 在线
		public static final int OFFLINE = 2; // 离线
	}
	
	/** 工装使用状态 **/
	public static class MtoolUsStat {
		public static final int ONLINE = 1; // 在线
		public static final int OFFLINE = 2; // 离线
	}
	
	/** 送修类型 **/
	public static class RepairType {
		/**
		 * 0 is NONE, so an int field left at its default reads as no repair being sent.
		 */
		public static final int NONE = 0; // 无
		public static final int OUTER_SEND_REPAIR = 1; // 外修
		public static final int INNER_SEND_REPAIR = 2; // 内修
	}
	
	/** PDA盘存结果描述 **/
	public static class UnEamtsType {
		/**
		 * Starts at 1 with UNKNOWN, unlike the groups that give 0 to unknown, so 0 is not a
		 * defined result here.
		 */
		public static final int UNKNOWN = 1; // 未知
		public static final int LOSS = 2; // 丢失
		public static final int NOTHING = 3; // 无
	}
	
	/**
	 * 盘点单生成状态，eam_ts_hd
	 */
	public static class TsStockStat{
		/** 未生成盘点单 */
		public final static int UNDONE = 0;
		/** 已生成盘点单 */
		public final static int DONE = 1;		
	}
	
	/** 责任部门 **/
	public static class MaintainDepart {
		/** 未指定 **/
		public static final int UNDEFINED = 0; 
		/** 设备组 **/
		public static final int DEV_DEPART = 1; 
		/** 工艺组 **/
		public static final int PRODUCE_DEPART = 2; 
	}	
	
}
