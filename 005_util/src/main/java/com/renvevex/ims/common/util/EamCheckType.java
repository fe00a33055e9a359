/*
 * Defines check flags as public static final long constants, grouped in nested classes that each
 * extend ParamCheckType and add no methods or instance state. Every flag is a single bit made by 1
 * << n, and n starts at 9 in each class, so the flags of one class can be ORed into one mask and
 * tested with AND; in EamPoHd, TYPE_IS_DEV | TYPE_IS_SPARE is 2048 | 4096 = 6144. The same bit
 * recurs across classes (1 << 9 is 512 in all of them), so a value only has meaning together with
 * the class that declares it. The same check can also carry different bits: the
 * purchase-versus-planned-quantity check is 1 << 13 (8192) in EamPoHd but 1 << 9 (512) in EamPoDt.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ParamCheckType;

/**
 * The outer class carries no flags itself and only namespaces the nested check classes, as in
 * EamCheckType.EamPoHd.TYPE_IS_DEV. The shifts are int expressions widened to long: 1 << 30 is the
 * highest positive one, 1 << 31 becomes a negative long and 1 << 32 wraps back to 1, so a flag
 * past bit 30 needs 1L << n.
 */
public class EamCheckType {
	/**
	 * It is assigned from a method call, so unlike the flags it is not a compile-time constant: it
	 * is computed once when EamCheckType is initialized and is read at run time rather than
	 * inlined into callers.
	 */
	public static final String CURRENT_VERSION = CoreUtils.version6_5_0();
	/**
	 * 采购订单头 - EamPoHd
	 */
	public static class EamPoHd extends ParamCheckType {
		/** 检查当前订单类型是工装类 */
		public static final long TYPE_IS_MTOOL = 1 << 9;
		/** 检查当前订单是否存在未质检数据 */
		public static final long STAT_IS_CHECKED = 1 << 10;
		/** 检查当前订单是否有设备 */
		public static final long TYPE_IS_DEV = 1 << 11;
		/** 检查当前订单是否有备件 */
		public static final long TYPE_IS_SPARE = 1 << 12;
		/** 检查当前明细的采购数量是否大于计划入库数 */
		public static final long DT_PO_QTY_GT_EAM_PLANIN_QTY = 1 << 13;
		/** 检查当前明细的已入库数量是否大于0 */
		public static final long DT_FACTIN_QTY_GT_ZERO = 1 << 14;
		/** 入RU状态不是未入RU */
		public static final long RU_STAT_NOT_NO_RU = 1 << 15;
		/** 检查当前订单是否有容器 */
		public static final long TYPE_IS_CONT = 1 << 16;
	}
	/**
	 * 采购订单明细 - eam_po_dt
	 */
	public static class EamPoDt extends ParamCheckType {
		/** 检查当前明细的采购数量是否大于计划入库数 */
		public static final long POQTY_GT_EAMPLANINQTY = 1 << 9;
		/** 检查当前明细的已入库数量是否大于0 */
		public static final long DT_FACTIN_QTY_GT_ZERO = 1 << 10;		
	}
	
	/**
	 * 领料单-工装或备件  EamAuMmdHd
	 */
	public static class EamAuMmdHd extends ParamCheckType {
		/** 检查当前审核状态是否已质检完成  */
		public static final long AUDIT_STAT_IS_CHECKED = 1 << 9;
		/** 检查当前订单类型是否不是入库  */
		public static final long AUDIT_TYPE_IS_WAREHOUSING = 1 << 10;
		/** 检查明细的已完成数量之和(cmp_qty + cur_qty)=EAM序列号数之和   */
		public static final long DETAIL_HAVE_QTY_GT_CMP_QTY = 1 << 11;
		/** 检查当前订单类型是否不是出库  */
		public static final long AUDIT_TYPE_IS_ISSUE = 1 << 12;
		/** 检查明细的已完成数量之和(cmp_qty + cur_qty)=配送数量+待配送数量之和   */
		public static final long DETAIL_HAVE_QTY_GT_CMP_QTY_4_ISSUE_REQ_BILL = 1 << 13;
		/** 当前登录用户的配送仓库是否存在等于入库单仓库编码  */
		public static final long USER_DISTRIBUTION_STORE_CODE = 1 << 14;
		
	}
	
	/**
	 * 订单表-eam_au_dmd_dt表检查 - EamAuDmdDtDmdCode
	 */
	public static class EamAuDmdDtDmdCode extends ParamCheckType {
		/** 订单已完成数量之和大于库区总数量 */
		public static final long QTY_GT_CMP_QTY = 1 << 9;
	}
	
	/**
	 * 订单表-eam_au_mmd_dt表检查 - EamAuMmdDtMmdCode
	 */
	public static class EamAuMmdDtMmdCode extends ParamCheckType {
		/** 订单已完成数量之和大于库区总数量 */
		public static final long QTY_GT_CMP_QTY = 1 << 9;
	}
	
	/**
	 * 自动化认证出入库单-领料单（stamp）-出库单明细-检查eam_au_smd_hd和eam_au_smd_dt_smd_code
	 */
	public static class EamAuSmdDtSmdCode extends ParamCheckType {
		/** 订单已完成数量之和大于库区总数量 */
		public static final long QTY_GT_CMP_QTY = 1 << 9;
		/** 智能管理类型随行卡+无编码，数量不为1时 */
		public static final long SMD_MG_TYPE_IS_QTY = 1 << 11;
		/** 智能管理类型随行卡+有编码，数量为1时  */
		public static final long SMD_MG_TYPE_IS_ID = 1<< 12;
		
	}
	/**
	 * 自动化认证出入库单-领料单（stamp）-提交检查
	 */
	public static class EamAuSmdHd extends ParamCheckType {
		/** 检查当前审核状态是否已质检完成  */
		public static final long AUDIT_STAT_IS_CHECKED = 1 << 9;
		/** 检查当前订单类型是否不是入库  */
		public static final long AUDIT_TYPE_IS_WAREHOUSING = 1 << 10;
		/** 检查明细的已完成数量之和(cmp_qty + cur_qty)=EAM序列号数之和   */
		public static final long DETAIL_HAVE_QTY_GT_CMP_QTY = 1 << 11;
		/** 检查当前订单类型是否不是出库  */
		public static final long AUDIT_TYPE_IS_ISSUE = 1 << 12;
		/** 检查明细的已完成数量之和(cmp_qty + cur_qty)=配送数量+待配送数量之和   */
		public static final long DETAIL_HAVE_QTY_GT_CMP_QTY_ISSUE = 1 << 13;
		/** 当前登录用户的配送仓库是否存在等于入库单仓库编码  */
		public static final long USER_DISTRIBUTION_STORE_CODE = 1 << 14;
		/** 明细中的数组，智能管理类型都为序列号时，进行出库提交操作 */
		public static final long AUDIT_CODE_ALL_SMD_MG_TYPE_IS_ID = 1 << 15;
		/** 明细中的数组，智能管理类型都为随行卡且非序列号时，进行出库提交操作 */
		public static final long AUDIT_CODE_ALL_SMD_MG_TYPE_IS_QTY = 1 << 16;
		/** 在入库单中，根据申请单的工具编码能在指定仓库中找到数据 */
		public static final long AUDIT_IN_STORE_IS_EXISTS = 1 << 17;
		/**  检查是否存在需要接收的设备或备件 */
		public static final long DETAIL_HAVE_CMP_QTY_GT_ZERO = 1 << 18;
		/**  是否所有的接收完成 */
		public static final long DETAIL_EAM_RCV_STAT_NOT_COMPLETE = 1 << 19;
		/**  明细是否启用接收 */
		public static final long DETAIL_ENABLE_EAM_RCV_IS_TRUE = 1 << 20;
		
	}
	
	/**   EAM-出入库：入库单提交、出库单提交 */
	public static class EamMnHd extends ParamCheckType {
		/** 检查当前状态是否待提交、已驳回  */
		public static final long EAM_MN_STAT_IS_CHECKED = 1 << 9;
		/** 入库单类型+调拨单  */
		public static final long EAM_MN_TYPE_IS_ALLOCATION_BILL = 1 << 10;
		/** 未完成数量> 商品总数量  */
		public static final long AUDIT_UNCMP_QTY_GT_CMP_QTY = 1 << 11;
		/** 配送仓库编码!=入库单仓库编码  */
		public static final long USER_DISTRIBUTION_STORE_CODE = 1 << 12;
		/** 入库单类型+报废出库单  */
		public static final long EAM_MN_TYPE_IS_SCRAP_BILL = 1 << 13;
		/** 入库单类型+外修出库单  */
		public static final long EAM_MN_TYPE_IS_EXTERNAL_REPAIR_BILL = 1 << 14;
		/** 入库单类型+送审（外校）出库单  */
		public static final long EAM_MN_TYPE_IS_EXTCALIB_BILL = 1 << 15;
		/** 智能管理类型都为序列号时  */
		public static final long MN_CODE_ALL_SMD_MG_TYPE_IS_ID = 1 << 16;
		/** 源仓库是否存在该工具编码  */
		public static final long MN_CODE_IN_SRC_STORE_IS_EXISTS = 1 << 17;
		/** 智能管理类型都为随行卡且非序列号时  */
		public static final long MN_CODE_ALL_SMD_MG_TYPE_IS_QTY = 1 << 18;
		/** 被分配的设备备件，出库时，改设备状态为4=领用（处理结果-领用出库状态）*/
		public static final long EAM_MODEL_SRC_IS_SPARE = 1 << 19;
		
		/** 入库单类型+退货入库单  */
		public static final long EAM_MN_TYPE_IS_RETURN_BILL = 1 << 20;
		/** 入库单类型+送审（内校）出库单  */
		public static final long EAM_MN_TYPE_IS_INNERCALIB_BILL = 1 << 21;
		
		
	}
	
	/** 领料单-设备或备件  EamAuDmdHd */
	public static class EamAuDmdHd extends ParamCheckType {
		/** 检查当前审核状态是否已质检完成  */
		public static final long AUDIT_STAT_IS_CHECKED = 1 << 9;
		/** 检查当前订单类型是否不是入库  */
		public static final long AUDIT_TYPE_IS_WAREHOUSING = 1 << 10;
		/** 检查明细的已完成数量之和(cmp_qty + cur_qty)=EAM序列号数之和   */
		public static final long DETAIL_HAVE_QTY_GT_CMP_QTY = 1 << 11;
		/** 检查当前订单类型是否不是出库  */
		public static final long AUDIT_TYPE_IS_ISSUE = 1 << 12;
		/** 检查明细的已完成数量之和(cmp_qty + cur_qty)=配送数量+待配送数量之和   */
		public static final long DETAIL_HAVE_QTY_GT_CMP_QTY_4_ISSUE_REQ_BILL = 1 << 13;
		/** 当前登录用户的配送仓库是否存在等于入库单仓库编码  */
		public static final long USER_DISTRIBUTION_STORE_CODE = 1 << 14;
		/** 检查当前审核状态是否录入中  */
		public static final long AUDIT_STAT_IS_ING = 1 << 15;
		
	}
	
	/**
	 * Holds two flags, 512 and 1024. Like every flag here they are compile-time constants, so they
	 * are copied into the classes that read them, and renumbering a bit has no effect on code
	 * built against the old value until that code is recompiled.
	 */
	public static class ImsUserCode extends ParamCheckType {
		/** 检查当前登录用户的归属组织没有变化 */
		public static final long COMPARE_ORG_CODE = 1 << 9;
		/** 检查当前登录用户的编码没有变化 */
		public static final long COMPARE_USER_CODE = 1 << 10;
	}
	/**
	 * 盘点头 - EamTsHd
	 */
	public static class EamTsHd extends ParamCheckType{
		/**
		 * Equals 512, the same number as TYPE_IS_MTOOL in EamPoHd or COMPARE_ORG_CODE in
		 * ImsUserCode, so the value alone does not tell which of them was meant.
		 */
		public static final long EXISTS_ID_MANAGE_DATA = 1 << 9;
		/**
		 * Equals 1024. With 512 above and 2048 below, the three EamTsHd flags take bits 9 to 11,
		 * so any combination of them lies between 512 and 3584, where all three are set.
		 */
		public static final long CHECK_USER_STORE_POWER = 1 << 10;
		/** 检查是否存在数量管理数据 */
		public static final long EXISTS_QTY_MANAGE_DATA = 1 << 11;
	}

	
}
