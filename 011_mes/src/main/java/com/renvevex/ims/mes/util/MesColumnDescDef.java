/*
 * Defines the shared column descriptors for the manufacturing-execution tables. Each constant
 * pairs a Chinese display label with a base kind taken from ColumnDescDef, such as QTY, CODE,
 * STAT, BOOL, DATE, INT, INT64, REMARK, NAME, STR_MAX or MEMO. STAT constants also pass a lambda
 * that registers integer codes against labels, and WP_RS adds a hex colour to each label. As
 * interface fields, all of them are implicitly public static final and are created once, when the
 * interface initialises. The interface extends BsColumnDescDef, so code typed against
 * MesColumnDescDef also sees every constant inherited from it.
 */
package com.renvevex.ims.mes.util;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;

/**
 * 制造执行类全局使用的类-表字段描述（ColumnDesc）定义
 *
 */
public interface MesColumnDescDef extends BsColumnDescDef{
	/**
	 * Plain descriptors use the two-argument constructor: a label and a kind, with no value map.
	 * The label, not the constant name, is the only text shown here, so renaming a constant leaves
	 * its displayed text unchanged.
	 */
	ColumnDesc OLD_LB_QTY = new ColumnDesc("标签数量", ColumnDescDef.QTY);
	ColumnDesc INIT_LB_QTY = new ColumnDesc("初始数量", ColumnDescDef.QTY);
	/**
	 * LB_GRP and TMP_LB_GRP share the CODE kind and differ only in label. A column built from one
	 * is therefore interchangeable in type with the other; only the caption tells them apart.
	 */
	ColumnDesc LB_GRP = new ColumnDesc("标签组", ColumnDescDef.CODE);
	ColumnDesc TMP_LB_GRP = new ColumnDesc("临时标签组", ColumnDescDef.CODE);
	// 工序结果（带显示颜色）
	ColumnDesc WP_RS = new ColumnDesc("工序结果", ColumnDescDef.STAT, column -> {
		// This is the only map in this interface that uses the three-argument addMapValue, with a
		// colour string as the third argument. Codes 1 and 2 share the same green, so colour alone
		// cannot tell a full pass from a partial pass; only the label can.
		column.addMapValue(0, "不合格", "#d9534f");
		column.addMapValue(1, "合格", "#5CB85C");
		column.addMapValue(2, "部分合格", "#5CB85C");
		// Code 99 sits well outside the 0 to 2 range. A check such as value <= 2 would treat 99
		// (unknown) as different from every real result.
		column.addMapValue(99, "未知", "#FF6837");
	});
	/**
	 * NG_JUDGE_TYPE numbers its outcomes 0 to 5 and then jumps to 10. Codes 6 to 9 have no entry
	 * in this map.
	 */
	ColumnDesc NG_JUDGE_TYPE = new ColumnDesc("不良判定类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "未知");
		column.addMapValue(1, "维修");
		column.addMapValue(2, "误判");
		column.addMapValue(3, "报废");
		column.addMapValue(4, "返工");
		column.addMapValue(5, "维修子工艺");
		// Code 10 stands apart from the contiguous 0 to 5 block. Any code that iterates or
		// range-checks these values must allow for the gap.
		column.addMapValue(10, "挑选");
	});
	ColumnDesc NEXT_MO_TPWP_ID = new ColumnDesc("下工单工序节点", ColumnDescDef.CODE);
	ColumnDesc NEXT_WP_CODE = new ColumnDesc("下工序编码", ColumnDescDef.CODE);
	ColumnDesc NEW_LB_CODE = new ColumnDesc("新标签编码", ColumnDescDef.CODE);
	ColumnDesc SRC_MO_CODE = new ColumnDesc("来源工单编码", ColumnDescDef.CODE);
	ColumnDesc ORG_LB_CODE = new ColumnDesc("元标签编码", ColumnDescDef.CODE);
	/**
	 * SRC_LB_TYPE starts at 0 and uses 99 for unknown. TF_SRC_TYPE, further down, starts at 1 with
	 * different meanings. For example, a split is 1 here but 2 in TF_SRC_TYPE, so a stored code
	 * reads correctly only through the descriptor it was written with.
	 */
	ColumnDesc SRC_LB_TYPE = new ColumnDesc("来源类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "标签转换");
		column.addMapValue(1, "标签分拆");
		column.addMapValue(2, "标签合并");
		column.addMapValue(99, "未知");
	});
	/**
	 * IS_SPLIT_LB is a BOOL flag and is separate from the numeric source type in SRC_LB_TYPE.
	 */
	ColumnDesc IS_SPLIT_LB = new ColumnDesc("标签分拆", ColumnDescDef.BOOL);
	/**
	 * The labels of these four quantities match the outcomes at codes 1 to 4 of NG_JUDGE_TYPE:
	 * repair, misjudgement, scrap and rework. WP_PT_QTY adds a split quantity that has no matching
	 * code in that map.
	 */
	ColumnDesc WP_RP_QTY = new ColumnDesc("维修数量", ColumnDescDef.QTY);
	ColumnDesc WP_MJ_QTY = new ColumnDesc("误判数量", ColumnDescDef.QTY);
	ColumnDesc WP_SP_QTY = new ColumnDesc("报废数量", ColumnDescDef.QTY);
	ColumnDesc WP_RW_QTY = new ColumnDesc("返工数量", ColumnDescDef.QTY);
	ColumnDesc WP_PT_QTY = new ColumnDesc("分拆数量", ColumnDescDef.QTY);
	ColumnDesc CUR_WVALUE = new ColumnDesc("当前局胜信息", ColumnDescDef.CODE);
	/**
	 * ET_SIDE uses 0 for the whole board, then 1 and 2 for the two faces.
	 */
	ColumnDesc ET_SIDE = new ColumnDesc("物料板面", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "整体");
		column.addMapValue(1, "正面");
		column.addMapValue(2, "反面");
	});
	ColumnDesc LB_GRP_USER = new ColumnDesc("标签组绑定人", ColumnDescDef.CODE);
	/**
	 * LB_GRP_DATE is the DATE counterpart of LB_GRP_USER, and both share the label prefix of
	 * LB_GRP.
	 */
	ColumnDesc LB_GRP_DATE = new ColumnDesc("标签组绑定时间", ColumnDescDef.DATE);
	ColumnDesc BAT_LBWP_ID = new ColumnDesc("批量操作代码", ColumnDescDef.CODE);
	ColumnDesc IS_WP_CMP = new ColumnDesc("工艺完工", ColumnDescDef.BOOL);
	ColumnDesc IS_CHG_LB = new ColumnDesc("已转移", ColumnDescDef.BOOL);
	ColumnDesc CHG_MO_CODE = new ColumnDesc("转移目的工单", ColumnDescDef.CODE);
	ColumnDesc CHGLB_USER = new ColumnDesc("转移人", ColumnDescDef.CODE);
	ColumnDesc CHGLB_DATE = new ColumnDesc("转移时间", ColumnDescDef.DATE);
	ColumnDesc MES_MO_LBWP = new ColumnDesc("维修完成时间", ColumnDescDef.DATE);
	ColumnDesc IS_SDCL = new ColumnDesc("已送检", ColumnDescDef.BOOL);
	ColumnDesc IS_USE = new ColumnDesc("已使用", ColumnDescDef.BOOL);
	ColumnDesc SD_CL_USER = new ColumnDesc("送检人", ColumnDescDef.CODE);
	ColumnDesc SD_CL_DATE = new ColumnDesc("送检时间", ColumnDescDef.DATE);
	ColumnDesc IS_CPX_PACK = new ColumnDesc("混包", ColumnDescDef.BOOL);
	ColumnDesc REWORK_TP_CODE = new ColumnDesc("维修子工艺编码", ColumnDescDef.CODE);
	ColumnDesc MES_IS_TAILBOX = new ColumnDesc("尾箱标记", ColumnDescDef.BOOL);
	ColumnDesc IS_BL_REL = new ColumnDesc("标签关联", ColumnDescDef.BOOL);
	ColumnDesc MES_IS_LBCL = new ColumnDesc("回撤", ColumnDescDef.BOOL);
	/**
	 * This map has no code 0, so a column holding 0 under TF_SRC_TYPE has no label entry here.
	 */
	ColumnDesc TF_SRC_TYPE = new ColumnDesc("转换来源类型", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "转换工序");
		column.addMapValue(2, "标签分拆");
		column.addMapValue(3, "标签合并");
	});
	ColumnDesc ACCLB_CODE = new ColumnDesc("附属标签编码", ColumnDescDef.CODE);
	ColumnDesc THIS_USED_TIMES = new ColumnDesc("本次使用次数", ColumnDescDef.QTY);
	ColumnDesc POST_LD_ID = new ColumnDesc("工单上岗代码", ColumnDescDef.CODE);
	/**
	 * PSTLD_STAT has only codes 1 and 2. Unlike many maps in this interface, there is no 0 or
	 * unknown entry.
	 */
	ColumnDesc PSTLD_STAT = new ColumnDesc("上岗状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "上岗");
		column.addMapValue(2, "下岗");
	});
	ColumnDesc PSTLD_USER = new ColumnDesc("上岗人", ColumnDescDef.CODE);
	ColumnDesc LD_PNUM = new ColumnDesc("已上岗人数", ColumnDescDef.QTY);
	ColumnDesc NOT_LD_PNUM = new ColumnDesc("未上岗人数", ColumnDescDef.QTY);
	ColumnDesc PSTLD_DATE = new ColumnDesc("上岗时间", ColumnDescDef.DATE);
	/**
	 * These operation counts use the INT kind, while THIS_USED_TIMES and TOT_USED_TIMES use QTY.
	 * Two similar-sounding counts therefore do not share a column kind.
	 */
	ColumnDesc THIS_OP_TIMES = new ColumnDesc("本次操作次数", ColumnDescDef.INT);
	ColumnDesc TOT_OP_TIMES = new ColumnDesc("总操作次数（上岗前）", ColumnDescDef.INT);
	ColumnDesc AUP_OP_TIMES = new ColumnDesc("升级后操作次数（上岗前）", ColumnDescDef.INT);
	ColumnDesc SKD_PSTLD_USER = new ColumnDesc("指导者", ColumnDescDef.CODE);
	ColumnDesc PTUD_DATE = new ColumnDesc("下岗时间", ColumnDescDef.DATE);
	ColumnDesc MES_MTLD_DATE = new ColumnDesc("上模时间", ColumnDescDef.DATE);
	ColumnDesc MES_MTUD_DATE = new ColumnDesc("下模时间", ColumnDescDef.DATE);
	/**
	 * POST_DEAL_TYPE and POST_DOWN_RANGE each define only codes 1 and 2, and each has its own
	 * meaning for those codes.
	 */
	ColumnDesc POST_DEAL_TYPE = new ColumnDesc("转产处理方式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "待下岗");
		column.addMapValue(2, "待转新工单");
	});
	/**
	 * Code 2 widens the scope of code 1 by adding the work order to the person, as the two labels
	 * show.
	 */
	ColumnDesc POST_DOWN_RANGE = new ColumnDesc("下岗模式", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "按人员");
		column.addMapValue(2, "按工单+人员");
	});
	ColumnDesc NEW_LB_QTY = new ColumnDesc("新标签数量", ColumnDescDef.QTY);
	ColumnDesc SDCL_CODE = new ColumnDesc("送检单编码", ColumnDescDef.CODE);
	ColumnDesc SD_MO_TPWP_ID = new ColumnDesc("送检工单工序代码", ColumnDescDef.CODE);
	/**
	 * SDCL_STAT lists 1 to 3 in the order the labels describe: waiting to send, sent, then
	 * inspected.
	 */
	ColumnDesc SDCL_STAT = new ColumnDesc("送检单状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "待送检");
		column.addMapValue(2, "已送检");
		column.addMapValue(3, "已检验");
	});
	ColumnDesc QC_MO_TPWP_ID = new ColumnDesc("检验工单工序代码", ColumnDescDef.CODE);
	ColumnDesc CL_CODE = new ColumnDesc("检验单编码", ColumnDescDef.CODE);
	/**
	 * CL_RS uses 0 for unknown, 1 for pass and 2 for fail, whereas WP_RS uses 0 for fail. A stored
	 * 0 therefore reads as unknown here but as a failure under WP_RS.
	 */
	ColumnDesc CL_RS = new ColumnDesc("检验结果", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "未知");
		column.addMapValue(1, "合格");
		column.addMapValue(2, "不合格");
	});
	ColumnDesc MRB_CODE = new ColumnDesc("MRB评审单编码", ColumnDescDef.CODE);
	/**
	 * MRB_RS starts at 100, so its codes never overlap the 0 to 10 codes of NG_JUDGE_TYPE. This
	 * holds even though labels such as repair and rework appear in both. Code 102's label names
	 * three possible outcomes within a single code.
	 */
	ColumnDesc MRB_RS = new ColumnDesc("MRB评审结果", ColumnDescDef.STAT, column -> {
		column.addMapValue(100, "维修");
		column.addMapValue(101, "返工");
		column.addMapValue(102, "挑选（维修、返工、报废）");
	});
	ColumnDesc CK_CL_USER = new ColumnDesc("检验人", ColumnDescDef.CODE);
	ColumnDesc CK_CL_DATE = new ColumnDesc("检验时间", ColumnDescDef.DATE);
	ColumnDesc RPHO_ID = new ColumnDesc("送修交接代码", ColumnDescDef.CODE);
	ColumnDesc GV_MO_TPWP_ID = new ColumnDesc("送修工单工序代码", ColumnDescDef.CODE);
	ColumnDesc GV_LBWP_ID = new ColumnDesc("送修工序标签流转代码", ColumnDescDef.CODE);
	ColumnDesc GV_USER = new ColumnDesc("送修人", ColumnDescDef.CODE);
	ColumnDesc GV_DATE = new ColumnDesc("送修时间", ColumnDescDef.DATE);
	ColumnDesc GV_CF_USER = new ColumnDesc("接收确认人", ColumnDescDef.CODE);
	ColumnDesc GV_CF_DATE = new ColumnDesc("接收确认时间", ColumnDescDef.DATE);
	ColumnDesc BK_MO_TPWP_ID = new ColumnDesc("归还工单工序代码", ColumnDescDef.CODE);
	ColumnDesc RPBK_USER = new ColumnDesc("归还人", ColumnDescDef.CODE);
	ColumnDesc RPBK_DATE = new ColumnDesc("归还时间", ColumnDescDef.DATE);
	ColumnDesc RPBK_CF_USER = new ColumnDesc("归还确认人", ColumnDescDef.CODE);
	ColumnDesc RPBK_CF_DATE = new ColumnDesc("归还确认时间", ColumnDescDef.DATE);
	ColumnDesc BK_LBWP_ID = new ColumnDesc("归还工序标签流转代码", ColumnDescDef.CODE);
	/**
	 * RPHO_STAT carries the generic label "状态", which SR_STAT, ET_FLAG and FLAG also use. Only the
	 * constant name distinguishes them.
	 */
	ColumnDesc RPHO_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(1, "已送修");
		column.addMapValue(2, "已归还");
	});
	ColumnDesc PRE_LBWP_ID = new ColumnDesc("前工序标签流转代码", ColumnDescDef.CODE);
	ColumnDesc PRE_MO_TPWP_ID = new ColumnDesc("前工单工艺工序代码", ColumnDescDef.CODE);
	ColumnDesc PRE_WP_PBDATE = new ColumnDesc("前工序开始时间", ColumnDescDef.DATE);
	ColumnDesc PRE_WP_PEDATE = new ColumnDesc("前工序结束时间", ColumnDescDef.DATE);
	ColumnDesc CTRL_MO_CODE = new ColumnDesc("后工单编码", ColumnDescDef.CODE);
	ColumnDesc CTRL_MO_TPWP_ID = new ColumnDesc("后工艺节点序号", ColumnDescDef.CODE);
	ColumnDesc CTRL_WP_CODE = new ColumnDesc("后工序编码", ColumnDescDef.CODE);
	ColumnDesc CTRL_WP_PBDATE = new ColumnDesc("后工序开始时间", ColumnDescDef.DATE);
	ColumnDesc CTRL_WP_PEDATE = new ColumnDesc("后工序结束时间", ColumnDescDef.DATE);
	/**
	 * CTRL_WP_RS has four outcomes with 0 as unknown and 3 as a partial pass. WP_RS instead puts
	 * fail at 0 and partial at 2. For example, a value of 2 reads as a fail here but as a partial
	 * pass under WP_RS.
	 */
	ColumnDesc CTRL_WP_RS = new ColumnDesc("后工序结果", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "未知");
		column.addMapValue(1, "合格");
		column.addMapValue(2, "不合格");
		column.addMapValue(3, "部分合格");
	});
	ColumnDesc CTRL_LBWP_ID = new ColumnDesc("后工序标签流转代码", ColumnDescDef.CODE);
	ColumnDesc LBTIME_ID = new ColumnDesc("标签控制时间代码", ColumnDescDef.CODE);
	ColumnDesc EXT_LB_CODE = new ColumnDesc("外箱LPN", ColumnDescDef.CODE);
	/**
	 * SPL_ITEM_RS repeats the 0 unknown, 1 pass, 2 fail layout of CL_RS and carries the same
	 * label, "检验结果".
	 */
	ColumnDesc SPL_ITEM_RS = new ColumnDesc("检验结果", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "未知");
		column.addMapValue(1, "合格");
		column.addMapValue(2, "不合格");
	});
	ColumnDesc SPL_POINT_LOC = new ColumnDesc("点位", ColumnDescDef.CODE);
	/**
	 * The measured value uses the REMARK kind rather than QTY.
	 */
	ColumnDesc SPL_ITEM_VALUE = new ColumnDesc("检测值", ColumnDescDef.REMARK);
	ColumnDesc LB_SKU_CODE = new ColumnDesc("标签SKU编码", ColumnDescDef.CODE);
	ColumnDesc MO_TPWP_ID = new ColumnDesc("工单工序代码", ColumnDescDef.CODE);
	ColumnDesc IS_LBWP_COPY = new ColumnDesc("流转日志复制", ColumnDescDef.BOOL);
	/**
	 * WP_FLOW_STAT is a two-state STAT with 0 for not passed and 1 for passed, rather than a BOOL
	 * column.
	 */
	ColumnDesc WP_FLOW_STAT = new ColumnDesc("过站状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "未过站");
		column.addMapValue(1, "已过站");
	});
	/**
	 * RETEST_STAT encodes a yes/no answer as STAT codes 0 and 1 instead of using the BOOL kind.
	 */
	ColumnDesc RETEST_STAT = new ColumnDesc("复测", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "否");
		column.addMapValue(1, "是");
	});

	// *************************************** 前端新加列定义 ***************************

	ColumnDesc PALLET_CODE = new ColumnDesc("栈板LPN", ColumnDescDef.CODE);
	ColumnDesc PRE_WP_CODE = new ColumnDesc("前工序编码", ColumnDescDef.CODE);
	/**
	 * This duration uses the QTY kind. Its unit, minutes, appears only in the label.
	 */
	ColumnDesc CL_TIME = new ColumnDesc("换线时间（分钟）", ColumnDescDef.QTY);

	ColumnDesc MES_INP_QTY = new ColumnDesc("投入数量", ColumnDescDef.QTY);
	ColumnDesc MES_NG_QTY = new ColumnDesc("不合格数量", ColumnDescDef.QTY);
	/**
	 * These ratios are stored as QTY. The percent sign exists only in the label text, so the kind
	 * gives no sign that a value is a percentage.
	 */
	ColumnDesc FPY = new ColumnDesc("直通率（%）", ColumnDescDef.QTY);
	ColumnDesc REACH_RATE = new ColumnDesc("达成率（%）", ColumnDescDef.QTY);
	ColumnDesc TLPD = new ColumnDesc("不合格率（%）", ColumnDescDef.QTY);
	ColumnDesc DOSAGES = new ColumnDesc("用量总数", ColumnDescDef.QTY);
	ColumnDesc POINT_LOC_BAD_QTY = new ColumnDesc("不良点位数量", ColumnDescDef.QTY);
	/**
	 * Both defect rates are QTY columns, and their unit, parts per million, is given only in the
	 * label.
	 */
	ColumnDesc POINT_LOC_FRA_DEF = new ColumnDesc("点位不良率（PPM）", ColumnDescDef.QTY);
	ColumnDesc POINT_LOC_STAN_FRA_DEF = new ColumnDesc("标准点位不良率（PPM）", ColumnDescDef.QTY);
	/**
	 * OE follows the same pattern as FPY: a percentage held in a QTY column, with the unit in the
	 * label.
	 */
	ColumnDesc OE = new ColumnDesc("OE(%)", ColumnDescDef.QTY);
	ColumnDesc IS_SHIFT = new ColumnDesc("按班次查询", ColumnDescDef.BOOL);
	ColumnDesc SHIFT_INFO = new ColumnDesc("班次明细", ColumnDescDef.CODE);

	/**
	 * LB_STAT codes follow the order of the labels: unknown, started, then reported.
	 */
	ColumnDesc LB_STAT = new ColumnDesc("标签状态", ColumnDescDef.STAT, column -> {
		column.addMapValue(0, "未知");
		column.addMapValue(1, "已开工");
		column.addMapValue(2, "已报工");
	});

	/**
	 * The label "序号" is also used by LBTRACK_INC, MESSR_INC and WPET_INC, all with the INT64 kind.
	 * The label alone cannot identify which of them a column came from.
	 */
	ColumnDesc MOEAM_INC = new ColumnDesc("序号", ColumnDescDef.INT64);
	ColumnDesc EAM_CODE = new ColumnDesc("EAM编码", ColumnDescDef.CODE);
	/**
	 * EAM_SRC's codes 1 to 3 are lowercase identifiers rather than Chinese labels. EAM_FROCK_SRC
	 * uses the same three numbers with its own labels.
	 */
	ColumnDesc EAM_SRC = new ColumnDesc("EAM来源", ColumnDescDef.STAT, column ->{
		column.addMapValue(1, "bs_dev");
		column.addMapValue(2, "bs_mtool");
		column.addMapValue(3, "bs_spare");
	});
	/**
	 * IS_TAIL_CMP is a BOOL completion flag.
	 */
	ColumnDesc IS_TAIL_CMP = new ColumnDesc("清尾完成", ColumnDescDef.BOOL);
	ColumnDesc EAM_FROCK_CODE = new ColumnDesc("工装编码", ColumnDescDef.CODE);
	ColumnDesc EAM_FROCK_NAME = new ColumnDesc("工装名称", ColumnDescDef.CODE);
	ColumnDesc EAM_MD_CODE = new ColumnDesc("工装型号编码", ColumnDescDef.CODE);
	ColumnDesc EAM_MD_NAME = new ColumnDesc("工装型号名称", ColumnDescDef.CODE);
	/**
	 * MES_IS_MAIN_MTOOL is a BOOL. EAM_IS_MAIN marks the same kind of main/secondary distinction
	 * under its own label.
	 */
	ColumnDesc MES_IS_MAIN_MTOOL = new ColumnDesc("主模治具", ColumnDescDef.BOOL);

	// *************************************** 制造 执行 -- 模具 治具 相关列名定义 ***************************************
	// 最后通讯时间
	ColumnDesc LAST_MSG_DATE = new ColumnDesc("最后通讯时间", ColumnDescDef.DATE);
	// 是否已关联工单
	ColumnDesc IS_REL_MO = new ColumnDesc("已关联工单", ColumnDescDef.BOOL);
	// 是否被上模
	ColumnDesc MES_IS_MTLD = new ColumnDesc("上模状态", ColumnDescDef.BOOL);
	// 关联人
	ColumnDesc REL_BY = new ColumnDesc("关联人", ColumnDescDef.CODE);
	// 关联时间
	ColumnDesc REL_DATE = new ColumnDesc("关联时间", ColumnDescDef.DATE);
	// 解除关联人
	ColumnDesc UN_REL_BY = new ColumnDesc("解除人", ColumnDescDef.CODE);
	// 解除关联时间
	ColumnDesc UN_REL_DATE = new ColumnDesc("解除时间", ColumnDescDef.DATE);

	// 总使用次数
	ColumnDesc TOT_USED_TIMES = new ColumnDesc("总使用次数", ColumnDescDef.QTY);
	// 已上模数量
	ColumnDesc MTLD_NUMS = new ColumnDesc("已上模数量", ColumnDescDef.QTY);
	// 未上模数量
	ColumnDesc NOT_MTLD_NUMS = new ColumnDesc("未上模数量", ColumnDescDef.QTY);
	// 上模时间
	ColumnDesc MTLD_DATE = new ColumnDesc("上模时间", ColumnDescDef.DATE);
	// 剩余数量
	ColumnDesc REMAIN_QTYS = new ColumnDesc("剩余数量", ColumnDescDef.QTY);
	// 剩余可生产数
	ColumnDesc REMAIN_CAN_PQTY = new ColumnDesc("剩余可生产数", ColumnDescDef.QTY);
	// 总剩余可生产数
	ColumnDesc TOTAL_REMAIN_CAN_PQTY = new ColumnDesc("总剩余可生产数", ColumnDescDef.QTY);
	// 剩余时间(分钟)
	ColumnDesc REMAIN_TIME_MIN = new ColumnDesc("剩余时间（分钟）", ColumnDescDef.QTY);
	// 总剩余时间(分钟)
	ColumnDesc TOTAL_REMAIN_TIME_MIN = new ColumnDesc("总剩余时间（分钟）", ColumnDescDef.QTY);
	// 已上料物料
	ColumnDesc LD_MTRL_QTY = new ColumnDesc("已上料物料", ColumnDescDef.QTY);
	// 未上料物料
	ColumnDesc NOT_LD_MTRL_QTY = new ColumnDesc("未上料物料", ColumnDescDef.QTY);
	// 保养后使用次数
	ColumnDesc UK_USED_TIMES = new ColumnDesc("保养后使用次数", ColumnDescDef.QTY);
	// 首次生产数量
	ColumnDesc FIRST_PANEL_QTY = new ColumnDesc("首次生产数量", ColumnDescDef.QTY);
	// 最近生产数量
	ColumnDesc LAST_PANEL_QTY = new ColumnDesc("最近生产数量", ColumnDescDef.QTY);
	// 关联设备编码
	ColumnDesc REL_DEV_CODE = new ColumnDesc("关联设备编码", ColumnDescDef.CODE);
	// 主编码
	ColumnDesc EAM_IS_MAIN = new ColumnDesc("主编码", ColumnDescDef.BOOL);
	// EAM主编码
	ColumnDesc EAM_MAIN_CODE = new ColumnDesc("EAM主编码", ColumnDescDef.CODE);

	// ********************
	// *** 制造 执行 -- 工装相关
	// ***
	// 设备已清零
	ColumnDesc IS_SET_ZERO = new ColumnDesc("设备已清零", ColumnDescDef.BOOL);
	//设备清零请求时间
	ColumnDesc SET_ZERO_RQDATE = new ColumnDesc("设备清零请求时间", ColumnDescDef.DATE);
	// IOT工单标记
	ColumnDesc IOT_FLAG_STAT = new ColumnDesc("IOT标记状态", ColumnDescDef.STAT, column ->{
		// IOT_FLAG_STAT runs 0, 1, 2 through the steps its labels name: no flag, flag sent, then
		// flag used.
		column.addMapValue(0, "无工单标记");
		column.addMapValue(1, "已发送工单标记");
		column.addMapValue(2, "已使用工单标记");
	});

	// 工装来源
	ColumnDesc EAM_FROCK_SRC = new ColumnDesc("工装来源", ColumnDescDef.STAT, column ->{
		// EAM_FROCK_SRC reuses the numbers 1 to 3 from EAM_SRC but with Chinese labels. Each
		// descriptor keeps its own map.
		column.addMapValue(1, "设备");
		column.addMapValue(2, "工装");
		column.addMapValue(3, "备件");
	});
	//使用IOT工单标记时间
	ColumnDesc MES_USEMO_DATE = new ColumnDesc("使用IOT工单标记时间", ColumnDescDef.DATE);
	// 外箱LPN类型编码
	ColumnDesc EXTLBTYPE_CODE = new ColumnDesc("外箱LPN类型编码", ColumnDescDef.CODE);
	//外箱LPN类型
	ColumnDesc EXTLB_LPN_TYPE = new ColumnDesc("外箱LPN类型", ColumnDescDef.STAT, column ->{
		// EXTLB_LPN_TYPE and LB_LPN_TYPE below define the same three code-label pairs, but as two
		// separate descriptor instances.
		column.addMapValue(0, "未知");
		column.addMapValue(1, "序列LPN");
		column.addMapValue(2, "容器LPN");
	});
	// LPN类型
	ColumnDesc LB_LPN_TYPE = new ColumnDesc("LPN类型", ColumnDescDef.STAT, column ->{
		// Any change to these LPN type codes has to be made in both this map and EXTLB_LPN_TYPE,
		// because the two maps are built independently.
		column.addMapValue(0, "未知");
		column.addMapValue(1, "序列LPN");
		column.addMapValue(2, "容器LPN");
	});
	//生产入库单编码
	ColumnDesc SIN_CODE = new ColumnDesc("生产入库单编码", ColumnDescDef.CODE);
	// 原标签数量
	ColumnDesc SRC_LB_QTY = new ColumnDesc("原标签数量", ColumnDescDef.QTY);

	// 程序组合编码
	ColumnDesc PGM_GRP_CODE = new ColumnDesc("程序组合编码", ColumnDescDef.CODE);
	// 程序组合名称
	ColumnDesc PGM_GRP_NAME = new ColumnDesc("程序组合名称", ColumnDescDef.NAME);
	// 程序组合结果
	ColumnDesc PGM_GRP_RESULT = new ColumnDesc("程序组合结果", ColumnDescDef.STAT,column ->{
		// PGM_GRP_RESULT stores pass/fail as STAT codes, with 0 for fail and 1 for pass, rather
		// than as a BOOL.
		column.addMapValue(0, "不通过");
		column.addMapValue(1, "通过");
	});
	// 程序组合说明
	ColumnDesc PGM_GRP_DESC = new ColumnDesc("程序组合说明", ColumnDescDef.REMARK);
	// 申请人
	ColumnDesc SIN_USER = new ColumnDesc("申请人", ColumnDescDef.CODE);
	// 申请时间
	ColumnDesc SIN_DATE = new ColumnDesc("申请时间", ColumnDescDef.DATE);
	// 入库数量
	ColumnDesc SIN_LB_QTY = new ColumnDesc("入库数量", ColumnDescDef.QTY);
	// 不良品入库数量
	ColumnDesc NG_SIN_LB_QTY = new ColumnDesc("不良品入库数量", ColumnDescDef.QTY);
	//不良品仓库编码
	ColumnDesc NG_STORE_CODE = new ColumnDesc("不良品仓库编码", ColumnDescDef.CODE);
	//入库确认单编码
	ColumnDesc SIN_SCFM_CODE = new ColumnDesc("入库确认单编码", ColumnDescDef.CODE);
	//申请单状态
	ColumnDesc SIN_STAT = new ColumnDesc("申请单状态", ColumnDescDef.STAT, column -> {
		// SIN_STAT numbers its draft, submitted and approved states 1 to 3. OUT_AUDIT_STAT numbers
		// the same labels 0 to 2. For example, 1 means draft here but submitted under
		// OUT_AUDIT_STAT.
		column.addMapValue(1, "制单中");
		column.addMapValue(2, "已提交");
		column.addMapValue(3, "已审核");
	});
	// 收料类型编码
	ColumnDesc RO_TYPE_CODE = new ColumnDesc("收料类型编码", ColumnDescDef.CODE);
	// 上料数量
	ColumnDesc LD_QTY = new ColumnDesc("上料数量", ColumnDescDef.QTY);
	//上料时间
	ColumnDesc LD_DATE = new ColumnDesc("上料时间", ColumnDescDef.DATE);
	//吸取数量
	ColumnDesc SUCK_QTY = new ColumnDesc("吸取数量", ColumnDescDef.QTY);
	// 吸取总数量
	ColumnDesc SUCK_QTY_SUN = new ColumnDesc("吸取总数量", ColumnDescDef.QTY);
	// 抛料总数量
	ColumnDesc LOSS_QTY_SUN = new ColumnDesc("抛料总数量", ColumnDescDef.QTY);
	// 退料修正剩余数量
	ColumnDesc TF_MOD_QTY = new ColumnDesc("退料修正剩余数量", ColumnDescDef.QTY);
	// 修正使用数量
	ColumnDesc MOD_USED_QTY = new ColumnDesc("修正使用数量", ColumnDescDef.QTY);
	//上料检验编码
	ColumnDesc LD_QC_CODE = new ColumnDesc("上料检验编码", ColumnDescDef.CODE);
	//上料检验结果
	ColumnDesc LD_QC_QLTY = new ColumnDesc("上料检验结果", ColumnDescDef.STAT, column -> {
		// LD_QC_QLTY follows the shared 0 unknown, 1 pass, 2 fail layout.
		column.addMapValue(0, "未知");
		column.addMapValue(1, "合格");
		column.addMapValue(2, "不合格");
	});
	//位置需要清点
	ColumnDesc CHKQTY_STAT = new ColumnDesc("位置需要清点", ColumnDescDef.STAT, column ->{
		// Code 1 means a count is still needed and code 2 means it has been done. Code 0 is
		// reserved for unknown.
		column.addMapValue(0, "未知");
		column.addMapValue(1, "在线退料用毕LPN需清点");
		column.addMapValue(2, "在线退料用毕LPN已清点");
	});
	//来源
	ColumnDesc MTRLLD_SRC = new ColumnDesc("来源", ColumnDescDef.STAT, column ->{
		// MTRLLD_SRC defines a single code, 1. Any other stored value has no label in this map.
		column.addMapValue(1, "简易料号防错");
	});
	//类型
	ColumnDesc NTHD_TYPE = new ColumnDesc("类型", ColumnDescDef.CODE);
	//混合代码
	ColumnDesc LPNMIX_ID = new ColumnDesc("混合代码", ColumnDescDef.CODE);
	//混合序号
	ColumnDesc MIX_SEQ = new ColumnDesc("混合序号", ColumnDescDef.INT);
	//包含LPN出库序号
	ColumnDesc SUB_MN_INC = new ColumnDesc("包含LPN出库序号", ColumnDescDef.INT64);
	//包含LPN代码
	ColumnDesc SUB_LPN_ID = new ColumnDesc("包含LPN代码", ColumnDescDef.CODE);
	//包含数量
	ColumnDesc MIX_QTY = new ColumnDesc("包含数量", ColumnDescDef.QTY);
	//标签抽测记录代码
	ColumnDesc RNDLB_ID = new ColumnDesc("标签抽测记录代码", ColumnDescDef.CODE);
	//已抽测
	ColumnDesc IS_RND_CMP = new ColumnDesc("已抽测", ColumnDescDef.BOOL);
	//抽测组号
	ColumnDesc RND_GRP = new ColumnDesc("抽测组号", ColumnDescDef.CODE);
	//已跳过
	ColumnDesc IS_SKIP_RND = new ColumnDesc("已跳过", ColumnDescDef.BOOL);
	//本组抽测完成
	ColumnDesc IS_RNDGRP_CMP = new ColumnDesc("本组抽测完成", ColumnDescDef.BOOL);
	//已配送扫描
	ColumnDesc IS_SEND_SCAN = new ColumnDesc("已配送扫描", ColumnDescDef.BOOL);
	//已生产扫描
	ColumnDesc IS_PROD_SCAN = new ColumnDesc("已生产扫描", ColumnDescDef.BOOL);

	//最后巡检时间
	ColumnDesc LAST_SCAN_DATE = new ColumnDesc("最后巡检时间", ColumnDescDef.DATE);
	//核对信息代码
	ColumnDesc CFRMP_ID = new ColumnDesc("核对信息代码", ColumnDescDef.CODE);
	//核对信息
	ColumnDesc CONFIRM_INFO = new ColumnDesc("核对信息", ColumnDescDef.STR_MAX);
	//未通过位置编码
	ColumnDesc ERR_POS_CODE = new ColumnDesc("未通过位置", ColumnDescDef.CODE);
	//未通过LPN
	ColumnDesc ERR_LPN_ID = new ColumnDesc("未通过LPN_ID", ColumnDescDef.CODE);
	//未通过供料器编码
	ColumnDesc ERR_FEEDER_CODE = new ColumnDesc("未通过供料器编码", ColumnDescDef.CODE);

	/**
	 * IS_SCAN_PASS is a BOOL that sits next to the ERR_ columns, which hold what failed a scan.
	 */
	ColumnDesc IS_SCAN_PASS = new ColumnDesc("已扫描通过", ColumnDescDef.BOOL);

	//巡检扫描代码
	ColumnDesc MOSCAN_ID = new ColumnDesc("巡检扫描代码", ColumnDescDef.CODE);
	//无序工序标签流转代码
	ColumnDesc LBWP_UNO_ID = new ColumnDesc("无序工序标签流转代码", ColumnDescDef.CODE);
	//标签撤回代码
	ColumnDesc LBCL_ID = new ColumnDesc("标签撤回代码", ColumnDescDef.CODE);
	//撤回起点工序代码
	ColumnDesc CLB_MO_TPWP_ID = new ColumnDesc("撤回起点工序代码", ColumnDescDef.CODE);
	//撤回目的工序代码
	ColumnDesc CLE_MO_TPWP_ID = new ColumnDesc("撤回目的工序代码", ColumnDescDef.CODE);
	//发起类型
	ColumnDesc CL_LAU_TYPE = new ColumnDesc("发起类型", ColumnDescDef.STAT, column -> {
		// CL_LAU_TYPE distinguishes an automatic launch (1) from a manual one (2).
		column.addMapValue(1, "自动");
		column.addMapValue(2, "手动");
	});
	//撤回原因
	ColumnDesc CL_CAUSE = new ColumnDesc("撤回原因", ColumnDescDef.STR_MAX);
	//撤回单状态
	ColumnDesc LBCEL_STAT = new ColumnDesc("撤回单状态", ColumnDescDef.STAT, column -> {
		// LBCEL_STAT has the same 1 to 3 code-label pairs as SIN_STAT. They are two separate
		// instances, so a change to one does not reach the other.
		column.addMapValue(1, "制单中");
		column.addMapValue(2, "已提交");
		column.addMapValue(3, "已审核");
	});
	//撤回步骤
	ColumnDesc CL_TPWP_SEQ = new ColumnDesc("撤回步骤", ColumnDescDef.INT);
	//工单工序代码
	ColumnDesc CL_MO_TPWP_ID = new ColumnDesc("撤回工单工序代码", ColumnDescDef.CODE);
	//撤回设备代码
	ColumnDesc CL_DEV_CODE = new ColumnDesc("撤回设备编码", ColumnDescDef.CODE);
	//撤回工位代码
	ColumnDesc CL_WU_CODE = new ColumnDesc("撤回工位编码", ColumnDescDef.CODE);
	//序号
	ColumnDesc LBTRACK_INC = new ColumnDesc("序号", ColumnDescDef.INT64);
	
	/**
	 * POST_MSG uses STR_MAX, as CONFIRM_INFO and CL_CAUSE do, rather than the REMARK kind.
	 */
	ColumnDesc POST_MSG = new ColumnDesc("返回信息", ColumnDescDef.STR_MAX);


	// 来源
	ColumnDesc LBSRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column ->{
		// LBSRC_TYPE makes 0 its first real source instead of an unknown value, unlike most
		// 0-based maps in this interface.
		column.addMapValue(0, "IMS");
		column.addMapValue(1, "ASM系统");
	});
	//不良原因
	ColumnDesc NG_CAUSE = new ColumnDesc("不良原因", ColumnDescDef.REMARK);

	//维修方法编码
	ColumnDesc RP_METH_CODE = new ColumnDesc("维修方法编码", ColumnDescDef.CODE);
	//维修工具编码
	ColumnDesc RP_TOOL_CODE = new ColumnDesc("维修工具编码", ColumnDescDef.CODE);
	//更换部件
	ColumnDesc IS_CHG_PART = new ColumnDesc("更换部件", ColumnDescDef.BOOL);
	//原物料编码
	ColumnDesc OPART_MTRL_CODE = new ColumnDesc("原物料编码", ColumnDescDef.CODE);
	//原LPN编码
	ColumnDesc OPART_CODE = new ColumnDesc("原LPN", ColumnDescDef.CODE);
	//原附属标签编码
	ColumnDesc OACCLB_CODE = new ColumnDesc("原附属标签编码", ColumnDescDef.CODE);
	//新物料编码
	ColumnDesc NPART_MTRL_CODE = new ColumnDesc("新物料编码", ColumnDescDef.CODE);
	//新LPN编码
	ColumnDesc NPART_CODE = new ColumnDesc("新LPN", ColumnDescDef.CODE);
	//新附属标签编码
	ColumnDesc NACCLB_CODE = new ColumnDesc("新附属标签编码", ColumnDescDef.CODE);
	// LPN更换数量
	ColumnDesc RP_LPN_QTY = new ColumnDesc("LPN更换数量", ColumnDescDef.QTY);
	//已生成复用LPN
	ColumnDesc IS_REUSE_LPN = new ColumnDesc("已生成复用LPN", ColumnDescDef.BOOL);
	//复用LPN代码
	ColumnDesc REUSE_LPN_ID = new ColumnDesc("复用LPN代码", ColumnDescDef.CODE);
	//复用LPN
	ColumnDesc REUSE_LPN = new ColumnDesc("复用LPN", ColumnDescDef.CODE);

	/**
	 * MTRL_TRACE_ID and MOLB_CODE are plain CODE descriptors with no value map.
	 */
	ColumnDesc MTRL_TRACE_ID = new ColumnDesc("工单物料追溯代码", ColumnDescDef.CODE);

	/**
	 * MOLB_CODE's label identifies the main product label of a work order. IS_MAIN_LB_CODE is the
	 * separate BOOL flag with a similar meaning.
	 */
	ColumnDesc MOLB_CODE = new ColumnDesc("工单产品主标签编码", ColumnDescDef.CODE);
	//事件代码
	ColumnDesc DEV_EVENT_ID = new ColumnDesc("事件代码", ColumnDescDef.CODE);

	//事件时间
	ColumnDesc DEV_EVENT_TIME = new ColumnDesc("事件时间", ColumnDescDef.DATE);
	//事件编码
	ColumnDesc DEV_EVENT_CODE = new ColumnDesc("事件编码", ColumnDescDef.CODE);
	//子事件编码
	ColumnDesc DEV_SUB_EVENT_CODE = new ColumnDesc("子事件编码", ColumnDescDef.CODE);
	//事件名称
	ColumnDesc DEV_EVENT_NAME = new ColumnDesc("事件名称", ColumnDescDef.CODE);
	//工序开始时间
	ColumnDesc LBWP_PBDATE = new ColumnDesc("工序开始时间", ColumnDescDef.DATE);
	//工序结束时间
	ColumnDesc LBWP_PEDATE = new ColumnDesc("工序结束时间", ColumnDescDef.DATE);

	//分拆类型
	ColumnDesc MES_SPLIT_TYPE = new ColumnDesc("分拆类型", ColumnDescDef.STAT, column -> {
		// MES_SPLIT_TYPE describes the kind of split, 1 for normal and 2 for scrap. It is
		// independent of the split code in SRC_LB_TYPE or TF_SRC_TYPE.
		column.addMapValue(1, "普通分拆");
		column.addMapValue(2, "报废分拆");
	});

	// 序号
	ColumnDesc MESSR_INC = new ColumnDesc("序号", ColumnDescDef.INT64);
	// 时间
	ColumnDesc SR_DATE = new ColumnDesc("时间", ColumnDescDef.DATE);
	// 状态
	ColumnDesc SR_STAT = new ColumnDesc("状态", ColumnDescDef.STAT, column -> {
		// SR_STAT uses the sparse codes 5, 9, 10 and 11, so none of the codes from 0 to 4 or 6 to
		// 8 has a label here.
		column.addMapValue(5, "开封");
		column.addMapValue(9, "校验");
		column.addMapValue(10, "用毕");
		column.addMapValue(11, "归还");
	});


	// ***
	// *** 制造 执行 -- 资产-OOE相关
	// ***
	// 运转率代码
	ColumnDesc OEE_ID = new ColumnDesc("运转率代码", ColumnDescDef.CODE);
	// 开始时间
	ColumnDesc OEE_DATE = new ColumnDesc("开始时间", ColumnDescDef.DATE);
	// 运行时间（秒）
	ColumnDesc RUN_TIME = new ColumnDesc("运行时间（秒）", ColumnDescDef.QTY);
	// 等待时间（秒）
	ColumnDesc WAIT_TIME = new ColumnDesc("等待时间（秒）", ColumnDescDef.QTY);
	// 停机时间（秒）
	ColumnDesc STOP_TIME = new ColumnDesc("停机时间（秒）", ColumnDescDef.QTY);
	// 其它时间（秒）
	ColumnDesc OTHER_TIME = new ColumnDesc("其它时间（秒）", ColumnDescDef.QTY);
	// 总时间（秒）
	ColumnDesc TOTAL_TIME = new ColumnDesc("总时间（秒）", ColumnDescDef.QTY);
	// 程序代码
	ColumnDesc PGM_ID = new ColumnDesc("程序代码", ColumnDescDef.CODE);

	// ********************
	// *** 制造 执行 -- 设备资产相关列属性集
	// ***
	// 来源
	ColumnDesc ATTR_SRC_TYPE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
		// ATTR_SRC_TYPE is 0-based, with 0 for the program file and 1 for the placement-table
		// file.
		column.addMapValue(0, "程序文件");
		column.addMapValue(1, "排位表文件");
	});
	// 跳料
	ColumnDesc IS_SKIP = new ColumnDesc("跳料", ColumnDescDef.BOOL);
	// 板号
	ColumnDesc BOARD_CODE = new ColumnDesc("板号", ColumnDescDef.CODE);
	// 顶部导轨位置
	ColumnDesc TOPGUIDEPOS = new ColumnDesc("顶部导轨位置", ColumnDescDef.CODE);
	// 程序名称
	ColumnDesc MCFILENAME = new ColumnDesc("程序名称", ColumnDescDef.CODE);

	// *** 程序文件表数据列属性集
	// 程序文件历史序列
	ColumnDesc HISY_FILE_INC = new ColumnDesc("程序文件历史序列", ColumnDescDef.INT64);
	// 程序日志代码
	ColumnDesc PGM_LOG_ID = new ColumnDesc("程序日志代码", ColumnDescDef.CODE);
	// IP地址
	ColumnDesc COMPUTER_IP = new ColumnDesc("IP地址", ColumnDescDef.CODE);
	// 日志类型
	ColumnDesc PGM_LOG_TYPE = new ColumnDesc("日志类型", ColumnDescDef.STAT, column -> {
		// PGM_LOG_TYPE codes 1 to 3 cover add, modify and delete, and code 4 records a program
		// download.
		column.addMapValue(1, "新增");
		column.addMapValue(2, "修改");
		column.addMapValue(3, "删除");
		column.addMapValue(4, "程序下载");
	});
	// 方案编码
	ColumnDesc IMP_SCH_CODE = new ColumnDesc("方案编码", ColumnDescDef.CODE);
	// 方案名称
	ColumnDesc IMP_SCH_NAME = new ColumnDesc("方案名称", ColumnDescDef.NAME);
	// 方案明细
	ColumnDesc IMP_VALUE = new ColumnDesc("方案明细", ColumnDescDef.STR_MAX);
	// 默认
	ColumnDesc IMP_DEFAULT = new ColumnDesc("默认", ColumnDescDef.BOOL);
	// 主标签
	ColumnDesc IS_MAIN_LB_CODE = new ColumnDesc("主标签", ColumnDescDef.BOOL);

	// ***
	// *** 制造 执行 -- 基础表格
	// ***
	// 开始行
	ColumnDesc BOF_ROW = new ColumnDesc("开始行", ColumnDescDef.INT);
	// 序号
	ColumnDesc WPET_INC = new ColumnDesc("序号", ColumnDescDef.INT64);
	// 状态
	ColumnDesc ET_FLAG = new ColumnDesc("状态", ColumnDescDef.STAT, column ->{
		// ET_FLAG and FLAG below build identical maps: 0 usable, 1 usable once, 2 unusable. Both
		// also carry the label "状态".
		column.addMapValue(0, "可用");
		column.addMapValue(1, "只可用一次");
		column.addMapValue(2, "不可用");
	});
	// 状态
	ColumnDesc FLAG = new ColumnDesc("状态", ColumnDescDef.STAT, column ->{
		// FLAG is built separately from ET_FLAG, so the two maps must be edited together if they
		// are to stay identical.
		column.addMapValue(0, "可用");
		column.addMapValue(1, "只可用一次");
		column.addMapValue(2, "不可用");
	});
	// 满足追溯
	ColumnDesc MES_IS_CANCEL = new ColumnDesc("满足追溯", ColumnDescDef.BOOL);
	// 已匹配数
	ColumnDesc TRACK_QTY = new ColumnDesc("已匹配数", ColumnDescDef.QTY);
	// 消息类型
	ColumnDesc MSG_LEVEL = new ColumnDesc("消息类型", ColumnDescDef.STAT, column ->{
		// MSG_LEVEL has 1 for a notice and 2 for an error, with no 0 entry.
		column.addMapValue(1, "提示");
		column.addMapValue(2, "错误");
	});
	// 扫描顺序
	ColumnDesc WP_SCAN_ORDER = new ColumnDesc("扫描顺序", ColumnDescDef.STAT, column ->{
		// WP_SCAN_ORDER selects whether the inner or the outer layer is scanned first.
		column.addMapValue(1, "先扫内层");
		column.addMapValue(2, "先扫外层");
	});
	// 堆积时间
	ColumnDesc MES_DELAY_TIME = new ColumnDesc("堆积时间", ColumnDescDef.CODE);
	// 标签检验结果
	ColumnDesc LBCL_RS = new ColumnDesc("标签检验结果", ColumnDescDef.STAT, column ->{
		// LBCL_RS repeats the 0 unknown, 1 pass, 2 fail layout.
		column.addMapValue(0, "未知");
		column.addMapValue(1, "合格");
		column.addMapValue(2, "不合格");
	});
	// 不合格处置
	ColumnDesc NG_DEAL_TYPE = new ColumnDesc("不合格处置", ColumnDescDef.STAT, column ->{
		// NG_DEAL_TYPE puts rework at 2, while NG_JUDGE_TYPE puts rework at 4 and misjudgement at
		// 2. Scrap is 3 in both. For example, a stored 2 means rework here but misjudgement under
		// NG_JUDGE_TYPE.
		column.addMapValue(0, "未知");
		column.addMapValue(1, "维修");
		column.addMapValue(2, "返工");
		column.addMapValue(3, "报废");
	});
	// 检验报废数量
	ColumnDesc CLSCRAP_QTY = new ColumnDesc("检验报废数量", ColumnDescDef.QTY);
	// 分拆数量
	ColumnDesc SPIN_QTY = new ColumnDesc("分拆数量", ColumnDescDef.QTY);

	// ********************
	// *** 制造执行 -- 设备相关属性集
	// ***
	// 回撤方式
	ColumnDesc WP_REVOKE_STATE = new ColumnDesc("回撤方式",ColumnDescDef.STAT,column -> {
		// WP_REVOKE_STATE is 0-based, with 0 for a single-label rollback and 1 for a batch
		// rollback.
		column.addMapValue(0,"单标签回撤");
		column.addMapValue(1,"批量标签回撤");
	});
	// 热处理炉号
	ColumnDesc HEAT_CODE = new ColumnDesc("热处理炉号",ColumnDescDef.CODE);
	// 热处理批次
	ColumnDesc HEAT_LOTNO = new ColumnDesc("热处理批次",ColumnDescDef.CODE);
	// 工序报工数量
	ColumnDesc WP_FLOW_QTY = new ColumnDesc("工序报工数量", ColumnDescDef.QTY);
	// 工序合格数量
	ColumnDesc WP_PASS_QTY = new ColumnDesc("工序合格数量", ColumnDescDef.QTY);
	// 已委外
	ColumnDesc LB_IS_OUT = new ColumnDesc("已委外", ColumnDescDef.BOOL);
	// 报废类型
	ColumnDesc SCRAP_TYPE = new ColumnDesc("报废类型", ColumnDescDef.STAT,column -> {
		// SCRAP_TYPE codes 1 to 3 share their labels with the three LBWP_ scrap quantities below.
		column.addMapValue(1,"工废报废");
		column.addMapValue(2,"料废报废");
		column.addMapValue(3,"金相报废");
	});

	// ********************
	// *** 制造 执行 -- 附表、表格
	// ***
	// 有维修标签工艺
	ColumnDesc ISRP_TPWP = new ColumnDesc("有维修标签工艺", ColumnDescDef.BOOL);
	// 维修单编码
	ColumnDesc RP_CODE = new ColumnDesc("维修单编码", ColumnDescDef.CODE);
	// 委外收料确认单编码
	ColumnDesc OUT_CFM_CODE = new ColumnDesc("委外收料确认单编码", ColumnDescDef.CODE);

	// ****************************************************************************/
	// ***
	// *** 制造 -- 业务流转
	// ***
	ColumnDesc LB_TP_ID = new ColumnDesc("标签工艺代码", ColumnDescDef.CODE);
	/**
	 * LB_TPSTRU_ID, LB_TPWP_ID and NEXT_LB_TPWP_ID are all CODE identifiers. NEXT_ points to the
	 * following step relative to LB_TPWP_ID.
	 */
	ColumnDesc LB_TPSTRU_ID = new ColumnDesc("标签工艺结构代码", ColumnDescDef.CODE);
	ColumnDesc LB_TPWP_ID = new ColumnDesc("标签工艺工序代码", ColumnDescDef.CODE);
	ColumnDesc NEXT_LB_TPWP_ID = new ColumnDesc("标签下工艺工序代码", ColumnDescDef.CODE);
	// 标签流转副表
	ColumnDesc LBWP_SUB_ID = new ColumnDesc("标签流转副表代码", ColumnDescDef.CODE);
	// 标签编码
	ColumnDesc LB_CODE = new ColumnDesc("标签编码", ColumnDescDef.CODE);

	// 标签剩余可报工数量
	ColumnDesc LB_REAMIN_RW_QTY = new ColumnDesc("标签剩余可报工数量", ColumnDescDef.QTY);
	// 标签不良次数
	ColumnDesc MES_NG_COUNT = new ColumnDesc("不良次数", ColumnDescDef.QTY);
	//产线编码
	ColumnDesc PL_CODE = new ColumnDesc("产线编码", ColumnDescDef.CODE);
	//设备编码
	ColumnDesc DEV_CODE = new ColumnDesc("设备编码", ColumnDescDef.CODE);
	//工位编码
	ColumnDesc WU_CODE = new ColumnDesc("工位编码", ColumnDescDef.CODE);
	//上架流水号
	ColumnDesc HEAT_FLOW_CODE = new ColumnDesc("上架流水号", ColumnDescDef.CODE);
	//工序派工明细编码
	ColumnDesc MO_JOB_DT_CODE = new ColumnDesc("派工明细编码", ColumnDescDef.CODE);
	//合格数量
	ColumnDesc LBWP_PASS_QTY = new ColumnDesc("合格数量", ColumnDescDef.QTY);
	// 工废数量
	ColumnDesc LBWP_IW_QTY = new ColumnDesc("工废数量", ColumnDescDef.QTY);
	// 料废数量
	ColumnDesc LBWP_PW_QTY = new ColumnDesc("料废数量", ColumnDescDef.QTY);
	// 检验废品数量
	ColumnDesc LBWP_QC_QTY = new ColumnDesc("检验废品数量", ColumnDescDef.QTY);
	// 工废标签
	ColumnDesc IW_LB_CODE = new ColumnDesc("工废标签", ColumnDescDef.CODE);
	// 料废标签
	ColumnDesc PW_LB_CODE = new ColumnDesc("料废标签", ColumnDescDef.CODE);
	// 金相标签
	ColumnDesc QC_LB_CODE = new ColumnDesc("金相标签", ColumnDescDef.CODE);
	// 检验类型编码
	ColumnDesc QCTP_CODE = new ColumnDesc("检验类型编码", ColumnDescDef.CODE);
	// 检验单编码
	ColumnDesc QC_CODE = new ColumnDesc("检验单编码", ColumnDescDef.CODE);
	// 工序结果
	ColumnDesc WP_RS_MAS = new ColumnDesc("工序结果", ColumnDescDef.STAT, column -> {
		// WP_RS_MAS keeps only the fail (0), pass (1) and unknown (99) codes of WP_RS, without
		// partial pass or colours.
		column.addMapValue(0, "不合格");
		column.addMapValue(1, "合格");
		column.addMapValue(99, "未知");
	});

	// 操作类型
	ColumnDesc LB_WORK_TYPE = new ColumnDesc("操作类型", ColumnDescDef.STAT, column -> {
		// LB_WORK_TYPE has 1 for start, 2 for report and 3 for repair.
		column.addMapValue(1, "开工");
		column.addMapValue(2, "报工");
		column.addMapValue(3, "维修");
	});
	// 检验状态
	ColumnDesc CHECK_STAT = new ColumnDesc("检验状态", ColumnDescDef.STAT, column -> {
		// In CHECK_STAT, code 4 (not sent) comes after code 3 (inspection complete). The numeric
		// order does not follow the process order, so comparisons like value >= 3 do not mean
		// "done".
		column.addMapValue(0, "无");
		column.addMapValue(1, "免检");
		column.addMapValue(2, "已送检");
		column.addMapValue(3, "检验完成");
		column.addMapValue(4, "未送检");
	});
	// 提交模式
	ColumnDesc SUBMIT_BAT_EXECS = new ColumnDesc("提交模式", ColumnDescDef.STAT, column -> {
		// SUBMIT_BAT_EXECS picks between scan-to-pass (1) and tick-and-submit (2).
		column.addMapValue(1, "扫描过站");
		column.addMapValue(2, "勾选提交过站");
	});
	// 标签工艺参数代码
	ColumnDesc LB_TP_ATTR_ID = new ColumnDesc("标签工艺参数代码", ColumnDescDef.CODE);
	// 参数值
	ColumnDesc TP_ATTR_VALUE = new ColumnDesc("参数值", ColumnDescDef.CODE);
	// 参数结果
	ColumnDesc TP_ATTR_RS = new ColumnDesc("参数结果", ColumnDescDef.STAT, column -> {
		// TP_ATTR_RS uses the same 0, 1 and 99 layout as WP_RS_MAS.
		column.addMapValue(0, "不合格");
		column.addMapValue(1, "合格");
		column.addMapValue(99, "未知");
	});

	/**
	 * START_JOB_QTY and LB_IMPID are plain descriptors without maps.
	 */
	ColumnDesc START_JOB_QTY = new ColumnDesc("派工开工数量", ColumnDescDef.QTY);
	ColumnDesc LB_IMPID = new ColumnDesc("标签导入代码", ColumnDescDef.CODE);

	// ********************
	// *** 制造 执行 -- 标签相关属性集
	// ***
	// 工单附属标签代码
	ColumnDesc MO_ACCLB_ID = new ColumnDesc("工单附属标签代码", ColumnDescDef.CODE);
	// 标签上岗代码
	ColumnDesc LBWP_POST_ID = new ColumnDesc("标签上岗代码", ColumnDescDef.CODE);
	// 标签工装代码
	ColumnDesc LBWP_MTOOL_ID = new ColumnDesc("标签工装代码", ColumnDescDef.CODE);
	ColumnDesc MO_SAMPLE_ID = new ColumnDesc("工单样件代码", ColumnDescDef.CODE);// 工单样件代码
	ColumnDesc SAMPLE_CODE = new ColumnDesc("样件编码", ColumnDescDef.CODE);// 样件编码
	/**
	 * TEST_RS and CHECK_RS each follow the 0 unknown, 1 pass, 2 fail layout, each in its own
	 * instance.
	 */
	ColumnDesc TEST_RS = new ColumnDesc("测试结果", ColumnDescDef.STAT,column ->{
		column.addMapValue(0, "未知");
		column.addMapValue(1, "合格");
		column.addMapValue(2, "不合格");
	});
	ColumnDesc CHECK_RS = new ColumnDesc("验证结果", ColumnDescDef.STAT,column ->{
		column.addMapValue(0, "未知");
		column.addMapValue(1, "合格");
		column.addMapValue(2, "不合格");
	});
	ColumnDesc SAMPLE_DESC = new ColumnDesc("样件描述", ColumnDescDef.NAME);
	/**
	 * SAMPLE_TYPE puts the NG type at 1 and the OK type at 2. CHECK_TYPE puts OK at 2 and NG at 3,
	 * so the same sample kind has different codes in the two maps.
	 */
	ColumnDesc SAMPLE_TYPE = new ColumnDesc("样件类型", ColumnDescDef.STAT, column ->{
		column.addMapValue(1, "NG类型");
		column.addMapValue(2, "OK类型");
		
	});
	/**
	 * The three usage counters use the INT kind rather than QTY.
	 */
	ColumnDesc MAX_USE_TIMES = new ColumnDesc("最大使用次数", ColumnDescDef.INT);// 最大使用次数
	ColumnDesc USED_TIMES = new ColumnDesc("已使用次数", ColumnDescDef.INT);// 已使用次数
	ColumnDesc NG_TIMES = new ColumnDesc("连续不合格预警次数", ColumnDescDef.INT);// 连续不合格预警次数
	/**
	 * USED_STAT has 1 for normal and 2 for scrapped, with no 0 entry.
	 */
	ColumnDesc USED_STAT = new ColumnDesc("使用状态", ColumnDescDef.STAT, column ->{
		column.addMapValue(1, "正常");
		column.addMapValue(2, "报废");
	});// 使用状态
	/**
	 * CHECK_TYPE code 1 covers both OK and NG samples, and codes 2 and 3 cover one type each.
	 */
	ColumnDesc CHECK_TYPE = new ColumnDesc("验证类型", ColumnDescDef.STAT, column ->{
		column.addMapValue(1, "OK+NG类型");
		column.addMapValue(2, "OK类型");
		column.addMapValue(3, "NG类型");
	});// 验证类型
	//标签队列代码
	ColumnDesc LBWP_QUEUE_ID = new ColumnDesc("标签队列代码", ColumnDescDef.CODE);
	//关联队列代码
	ColumnDesc REF_QUEUE_ID = new ColumnDesc("关联队列代码", ColumnDescDef.CODE);
	//队列状态
	ColumnDesc LBWP_QUEUE_STAT = new ColumnDesc("队列状态", ColumnDescDef.STAT, column -> {
		// LBWP_QUEUE_STAT starts at 0 for waiting to submit, then 1 for success and 2 for failure.
		column.addMapValue(0, "待提交");
		column.addMapValue(1, "成功");
		column.addMapValue(2, "失败");
	});
	//队列消息
	ColumnDesc LBWP_QUEUE_MSG = new ColumnDesc("队列消息",ColumnDescDef.REMARK);
	//数据
	ColumnDesc LBWP_QUEUE_DATA = new ColumnDesc("数据",ColumnDescDef.MEMO);
	//工序报工编码
	ColumnDesc WP_RPTWORK_CODE = new ColumnDesc("工序报工编码", ColumnDescDef.CODE);
	//报工开始时间
	ColumnDesc RPTWORK_BDATE = new ColumnDesc("报工开始时间", ColumnDescDef.DATE);
	//报工结束时间
	ColumnDesc RPTWORK_EDATE = new ColumnDesc("报工结束时间", ColumnDescDef.DATE);
	//报工数量
	ColumnDesc WP_RPTQTY = new ColumnDesc("报工数量", ColumnDescDef.QTY);
	//计划开始时间
	ColumnDesc PLAN_START_DATE = new ColumnDesc("计划开始时间", ColumnDescDef.DATE);
	//发料状态
	ColumnDesc OUT_STATUS = new ColumnDesc("发料状态", ColumnDescDef.STAT, column -> {
		// OUT_STATUS runs 0 to 2 in the order its labels describe: not issued, issuing, then
		// issued.
		column.addMapValue(0, "未发料");
		column.addMapValue(1, "发料中");
		column.addMapValue(2, "发料完成");
	});
	//委外状态
	ColumnDesc WP_OUT_STAT = new ColumnDesc("委外状态", ColumnDescDef.STAT, column -> {
		// WP_OUT_STAT follows the same 0 to 2 progression for outsourcing: pending, in progress,
		// then complete.
		column.addMapValue(0, "待委外");
		column.addMapValue(1, "委外中");
		column.addMapValue(2, "委外完成");
	});
	//单据状态
	ColumnDesc OUT_AUDIT_STAT = new ColumnDesc("单据状态", ColumnDescDef.STAT, column -> {
		// OUT_AUDIT_STAT is 0-based and adds 3 for closed, unlike SIN_STAT and LBCEL_STAT, which
		// start at 1.
		column.addMapValue(0, "制单中");
		column.addMapValue(1, "已提交");
		column.addMapValue(2, "已审核");
		column.addMapValue(3, "已关闭");
	});
	//委外数量
	ColumnDesc WP_OUT_QTY = new ColumnDesc("委外数量",ColumnDescDef.QTY);
	//已发数量
	ColumnDesc SHIP_QTY = new ColumnDesc("已发数量", ColumnDescDef.QTY);
	//已退数量
	ColumnDesc RETURN_QTY = new ColumnDesc("已退数量", ColumnDescDef.QTY);
	//已收料数量
	ColumnDesc RCV_QTY = new ColumnDesc("已收料数量", ColumnDescDef.QTY);
	//下工序委外单编码
	ColumnDesc NEXT_WP_OUT_CODE = new ColumnDesc("下工序委外单编码", ColumnDescDef.CODE);
	//来源
	ColumnDesc WP_OUT_SOURCE = new ColumnDesc("来源", ColumnDescDef.STAT, column -> {
		// WP_OUT_SOURCE lists four origins, 1 to 4, with no 0 entry.
		column.addMapValue(1, "手动创建");
		column.addMapValue(2, "派工单");
		column.addMapValue(3, "ERP");
		column.addMapValue(4, "第三方系统");
	});
	//工序委外单编码
	ColumnDesc WP_OUT_CODE = new ColumnDesc("工序委外单编码", ColumnDescDef.CODE);
	//加工类型
	ColumnDesc WP_OUT_TYPE = new ColumnDesc("加工类型", ColumnDescDef.STAT, column -> {
		// WP_OUT_TYPE has 1 for normal processing and 2 for rework.
		column.addMapValue(1, "正常");
		column.addMapValue(2, "返工");
	});
	//委外差缺数量
	ColumnDesc OUT_LACK_QTY = new ColumnDesc("委外差缺数量", ColumnDescDef.QTY);
	//工序委外明细代码
	ColumnDesc WP_OUT_DT_ID = new ColumnDesc("工序委外明细代码", ColumnDescDef.CODE);
	//委外数量
	ColumnDesc OUT_DT_QTY = new ColumnDesc("委外数量", ColumnDescDef.QTY);
	//委外标签状态
	ColumnDesc OUT_LB_STAT = new ColumnDesc("委外标签状态", ColumnDescDef.STAT, column -> {
		// OUT_LB_STAT runs 1 to 4 in the order its labels describe.
		column.addMapValue(1, "未发料");
		column.addMapValue(2, "已发料");
		column.addMapValue(3, "已收料");
		column.addMapValue(4, "已完成");
		// Code 5 (partial receipt) comes after code 4 (complete), so code 5 does not mean a later
		// stage than code 4.
		column.addMapValue(5, "部分收料");
	});
	//收料确认数量
	ColumnDesc RCV_SURE_QTY = new ColumnDesc("收料确认数量", ColumnDescDef.QTY);
	//完成时间
	ColumnDesc OUT_CMP_DATE = new ColumnDesc("完成时间", ColumnDescDef.DATE);
	//记录代码
	ColumnDesc RTS_LB_ID = new ColumnDesc("记录代码", ColumnDescDef.CODE);
	//标签记录类型
	ColumnDesc WPOUT_LB_TYPE = new ColumnDesc("标签记录类型", ColumnDescDef.STAT, column -> {
		// WPOUT_LB_TYPE is 0-based, with 0 for a split and 1 for a reversal.
		column.addMapValue(0, "拆分");
		column.addMapValue(1, "冲销");
	});
	//工序委外收料代码
	ColumnDesc OUT_RCV_ID = new ColumnDesc("工序委外收料代码", ColumnDescDef.CODE);
	//已委外收料确认
	ColumnDesc IS_RCV_CFM = new ColumnDesc("已委外收料确认", ColumnDescDef.BOOL);

	// 送检
	ColumnDesc IS_SEND = new ColumnDesc("送检", ColumnDescDef.BOOL);
	//来料数量
	ColumnDesc IC_QTY = new ColumnDesc("来料数量", ColumnDescDef.QTY);
	// 合格数量
	ColumnDesc PASS_QTY = new ColumnDesc("合格数量", ColumnDescDef.QTY);
	//不合格数量
	ColumnDesc BAD_QTY = new ColumnDesc("不合格数量", ColumnDescDef.QTY);
	//工废数量
	ColumnDesc IW_QTY = new ColumnDesc("工废数量", ColumnDescDef.QTY);
	//料废数量
	ColumnDesc PW_QTY = new ColumnDesc("料废数量", ColumnDescDef.QTY);
	//检验废品数量
	ColumnDesc QC_QTY = new ColumnDesc("检验废品数量", ColumnDescDef.QTY);
	//委外收料确认人
	ColumnDesc RCV_CFM_BY = new ColumnDesc("委外收料确认人", ColumnDescDef.CODE);
	//委外收料确认时间
	ColumnDesc RCV_CFM_DATE = new ColumnDesc("委外收料确认时间", ColumnDescDef.DATE);
	//品质确认状态
	ColumnDesc QC_SCFM_STAT = new ColumnDesc("品质确认状态", ColumnDescDef.STAT, column -> {
		// QC_SCFM_STAT uses 0 for unknown and 1 to 4 for the quality decisions: accept into stock,
		// reject, scrap and specimen.
		column.addMapValue(0, "未知");
		column.addMapValue(1, "入库");
		column.addMapValue(2, "拒收");
		column.addMapValue(3, "报废");
		column.addMapValue(4, "标本");
	});
	//最后一次打印用户
	ColumnDesc PRINT_USER = new ColumnDesc("打印用户", ColumnDescDef.CODE);
	//打印次数
	ColumnDesc PRINT_TIMES = new ColumnDesc("打印次数", ColumnDescDef.INT);


}
