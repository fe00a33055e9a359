/*
 * Defines named bit-flag constants, grouped by nested class, that select which checks or lookups a
 * caller asks for in warehouse and production operations. Every constant is a long with exactly
 * one bit set. In each group the values start at 0x0200 and double without gaps, so several can be
 * OR-ed into one mask and each tested with AND. Every group except PdaPrint extends
 * ParamCheckType, and no constant here uses a bit below 0x0200. Bits are reused from group to
 * group, so a value only has meaning inside its own group.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.util.ParamCheckType;

/**
 * Acts only as a namespace for the nested groups and declares no fields or methods of its own, so
 * constants are reached as, for example, WmsCheckType.WmsMn.WMS_MN_PDA_LPN.
 */
public class WmsCheckType {

	// PDA打印类型
	public static class PdaPrint {
		/**
		 * PdaPrint is the one group that does not extend ParamCheckType; its eight print kinds
		 * take consecutive bits from 0x0200 to 0x010000.
		 */
		public final static long PART_IN_STORE = 0x0200;
		public final static long MP_OUT = 0x0400;
		public final static long MERGE_IN_STORE = 0x0800;
		public final static long CB_MTRL_SPLIT = 0x01000;
		public final static long STOCK_PACK = 0x02000;
		public final static long STOCK_UNPACK = 0x04000;
		public final static long REPRINT_LPN = 0x08000;
		/**
		 * MTRL_CHANGE holds the highest PdaPrint bit, so the next free bit in this group is
		 * 0x020000.
		 */
		public final static long MTRL_CHANGE = 0x010000;
	}

	/**
	 * The single flag here shares bit 0x0200 with the first flag of every other group, for example
	 * WmsMn.WMS_MN_PDA_LPN, so a mask built for one group must not be read against another.
	 */
	public static class WmsStoreCfmDt extends ParamCheckType {
		// lpn不能为空
		public final static long WMS_STORE_CFM_LPN = 0x0200;
	}
	
	/**
	 * Sixteen flags fill bits 0x0200 through 0x01000000 with no gaps. Each PMN_TYPE_IS_* value has
	 * its own bit, so several document types can be requested at once: PMN_TYPE_IS_MN_PROD |
	 * PMN_TYPE_IS_MN_OTHER gives 0x2000 | 0x4000 = 0x6000, and (0x6000 & PMN_TYPE_IS_MN_BAD) is
	 * then 0.
	 */
	public static class WmsMn extends ParamCheckType {
		// lpn不能为空
		public final static long WMS_MN_PDA_LPN = 0x0200;
		// 单据状态<>已审核
		public final static long PMN_AUDIT_STAT_CHECKED = 0x0400;
		// 条码编号不能为空
		public final static long WMS_MN_PDA_MTRL = 0x0800;
		// 单据VI_PMN_MP的状态已处理
		public final static long PMN_MP_STAT_IS_NOT_FINISH = 0x01000;
		// 单据类型为生产入库
		public final static long PMN_TYPE_IS_MN_PROD = 0x02000;
		// 单据类型为其它
		public final static long PMN_TYPE_IS_MN_OTHER = 0x04000;
		// 单据类型为不良品入库
		public final static long PMN_TYPE_IS_MN_BAD = 0x08000;
		// 单据类型为供应商拒收退货入库
		public final static long PMN_TYPE_IS_MN_SUP_RETURN = 0x010000;
		// 单据类型为供应商报废入库
		public final static long PMN_TYPE_IS_MN_SCRAP = 0x020000;
		// 单据类型为维修入库
		public final static long PMN_TYPE_IS_MN_CUSTOM = 0x040000;
		// 单据类型为生产销售入库
		public final static long PMN_TYPE_IS_MN_PROD_SELL = 0x080000;
		// pda校验库别权限如果用户没权限，返回提示语
		public final static long CHECK_USER_STORE_POWER = 0x100000;
		// pda校验物料信息如果没找到，返回提示语
		public final static long CHECK_SKU_INFO = 0x200000;
		// 校验物料条码所属单据
		public final static long WMS_BACK_MTRL_WMS_MN_CHECK= 0x400000;
		// 单据PMN_MP的状态<>未入库
		public final static long PMN_MP_STAT_NOT_NOT = 0x800000;
		// 单据类型为设备入库
		public final static long PMN_TYPE_IS_EQ = 0x01000000;
	}
	
	/**
	 * Fifteen flags from 0x0200 to 0x0800000. CHECK_USER_STORE_POWER is 0x010000 here, but
	 * 0x100000 in WmsMn and 0x40000 in WmsAux, so the name alone does not fix the bit; take it
	 * through the group the mask is built for.
	 */
	public static class ViBsMoSmt extends ParamCheckType {
		// 生产订单未取消
		public final static long NOT_CANCEL = 0x0200;
		// 生产订单未结束
		public final static long NOT_OVER = 0x0400;
		// 生产订单未成功
		public final static long MO_STAT_NOT_SUCCESS_WORK = 0x0800;
		// pda校验发料方案权限如果没量，返回消息
		public final static long CHECK_USER_PL_POWER = 0x01000;
		// pda校验发料方案编码是否相同
		public final static long PL_CODE_IS_EQ = 0x02000;
		// 是否获取包序
		public final static long NEED_INCLUDE_POS = 0x04000;
		// 当前工序是否是生产监控工序
		public final static long IS_PROCHK_IS_TRUE = 0x08000;
		// 校验库别移动权限
		public final static long CHECK_USER_STORE_POWER = 0x010000;
		// 校验物料是否条码管理LPN是否存在
		public final static long BS_MN_MTRL_EXISTS_MG_TYPE_IS_LPN = 0x020000;
		// 校验物料是否条码管理LOTNO/物料编号是否都存在
		public final static long BS_MN_MTRL_EXISTS_MG_TYPE_NOT_LPN = 0x040000;
		
		//生产订单组下需求日期均相同
		public final static long MO_GRP_FIRST_PLAN_DATE=0x080000;
		
		// 生产订单组下的单据必须同时为空或同时不为空
		public final static long MO_GRP_NOT_NULL = 0x0100000;
		
		// 校验BS_MO_SHCED_EXISTS_PL_CODE
		public final static long BS_MO_SHCED_EXISTS_PL_CODE = 0x0200000;
		// 生产订单未挂起
		public final static long NOT_INCLUDE_POS = 0x0400000;
		
		// 当前工序号等于生产订单排程对应的工序
		public final static long PHASE_CODE_IS_EQ = 0x0800000;

	}
	
	/**
	 * Fifteen flags from 0x0200 to 0x0800000. NOT_CANCEL and NOT_OVER sit at 0x0200000 and
	 * 0x0400000 here, but at 0x0200 and 0x0400 in ViBsMoSmt, WmsRcvMn, WmsBackCfmMo and
	 * WmsBackQcCfmMo.
	 */
	public static class WmsAux extends ParamCheckType {
		// 补料类型<>生产入库补料
		public final static long AUX_TYPE_IS_REPAIR = 0x0200;
		// 补料类型<>维修入库补料
		public final static long AUX_TYPE_IS_PROD_SUPPLY = 0x0400;
		// 单据状态="已审核"
		public final static long AUX_STAT_IS_AUDIT = 0x0800;
		// 单据状态<>生成中
		public final static long AUX_STAT_IS_NOT_ING = 0x01000;
		// 单据状态="生成中"
		public final static long AUX_STAT_IS_ING = 0x02000;
		// 补料类型<>良品退回补料
		public final static long AUX_TYPE_IS_BAD_BACK = 0x04000;
		//不良品退回补料
		public final static long CHECK_FOR_BAD_BACK = 0x08000;
		//状态不是待确认和确认中
		public final static long AUX_STAT_IS_TO_BE_OR_CONFIRMING = 0x10000;
		//不良品退回确认补料
		public final static long CHECK_FOR_BAD_BACK_CONFIRM = 0x20000;
		//生产线别无权限
		public final static long CHECK_USER_STORE_POWER = 0x40000;
		//条码编号不能为空
		public final static long WMS_AUX_PDA_LPN = 0x80000;
		//物料编号不能为空
		public final static long WMS_AUX_PDA_MTRL = 0x100000;
		// 生产订单未取消
		public final static long NOT_CANCEL = 0x0200000;
		// 生产订单未结束
		public final static long NOT_OVER = 0x0400000;
		//如果是back类型，校验物料条码的仓别和用户的仓别权限
		public final static long CHECK_USER_MTRL_POWER_BY_BACK = 0x0800000;
	}
	
	/**
	 * The four WMS_RO_PDA_* input kinds (LPN, MTRL, BOX, ASN) are separate bits 0x0200, 0x0800,
	 * 0x01000 and 0x02000, so one mask can name several: LPN | BOX = 0x1200.
	 */
	public static class WmsRoHd extends ParamCheckType {
		// 是否为条码
		public final static long WMS_RO_PDA_LPN = 0x0200;
		// 创单检验0059
		public final static long RO_STAT_NOT_SUCCESS = 0x0400;
		// 是否为物料编号
		public final static long WMS_RO_PDA_MTRL = 0x0800;
		// 是否为箱号
		public final static long WMS_RO_PDA_BOX = 0x01000;
		// 是否为单号
		public final static long WMS_RO_PDA_ASN = 0x02000;
		// 校验单据审核状态
		public final static long RO_AUDIT_STAT_CAN_PDA_RO = 0x04000;

	}
	
	/**
	 * Four flags on consecutive bits 0x0200 to 0x01000.
	 */
	public static class WmsRoType extends ParamCheckType {
		// 是否为条码
		public final static long WMS_RO_TYPE_PDA_STORE_INIT_LPN = 0x0200;
		public final static long WMS_RO_TYPE_MES_MO_SIN = 0x0400;
		// 黑名单检查
		public final static long WMS_RO_TYPE_CODE_FORBID = 0x0800;
		// 是否首检后尾检
		public final static long WMS_RO_TYPE_IS_FIRST_RO_LAST_CHECK = 0x01000;

	}
	
	
	/**
	 * The Y and N variants are separate bits rather than one bit set or cleared: HD_IS_QC_SCFM_Y
	 * is 0x0200 and HD_IS_QC_SCFM_N is 0x0400, so a mask can hold either, both (0x0600) or
	 * neither.
	 */
	public static class WmsStoreCfmHd extends ParamCheckType {
		// 单据QC上架是否确认
		public final static long HD_IS_QC_SCFM_Y = 0x0200;

		// 单据QC上架是否确认
		public final static long HD_IS_QC_SCFM_N = 0x0400;
		// 单据上架是否确认
		public final static long HD_IS_SCFM_Y = 0x0800;
		// 单据上架是否确认
		public final static long HD_IS_SCFM_N = 0x01000;
		
		/**
		 * Takes 0x02000, the next bit after the four confirmation flags.
		 */
		public final static long HD_MTRL_MG_TYPE_NOT_ONE = 0x02000;
	}
	
	
	/**
	 * Six flags from 0x0200 to 0x04000. CHECK_USER_MTRL_POWER is 0x04000 here, but 0x02000 in
	 * WmsWave, 0x0400000 in WmsAllot and 0x010000 in WmsDisassy.
	 */
	public static class WmsTsHd extends ParamCheckType {
		// 校验与库存接口数据
		public final static long TS_TYPE_NOT_BULK = 0x0200;
		
		// 校验与库存接口数据
		public final static long TS_MTRL_EXIST_MG_TYPE_IS_LPN = 0x0400;
		
		// 校验与库存接口数据
		public final static long TS_MTRL_EXIST_MG_TYPE_IS_MTRL_OR_LOT = 0x0800;
		
		// 校验与库存接口数据
		public final static long TS_MTRL_EXIST_IS_BTS_MTRL = 0x01000;
		
		// 校验用户库别权限
		public final static long CHECK_USER_STORE_POWER = 0x02000;
		
		// 校验物料权限
		public final static long CHECK_USER_MTRL_POWER = 0x04000;
	}
	
	/**
	 * The two MG_TYPE flags, 0x0200 for LPN and 0x0400 for material or lot, have their own bits,
	 * so both can be set in one mask as 0x0600.
	 */
	public static class WmsWave extends ParamCheckType {
		// 校验与库存接口数据
		public final static long WAVE_MTRL_EXIST_MG_TYPE_IS_LPN = 0x0200;
		
		// 校验与库存接口数据
		public final static long WAVE_MTRL_EXIST_MG_TYPE_IS_MTRL_OR_LOT = 0x0400;
		
		// 用户属于波次拣货人员
		public final static long USER_IN_WAVE_PICK_EMP = 0x0800;
		
		// 存在未拣货条码,不能创建波次
		public final static long WAVE_EXIST_TO_PICK_LPN = 0x01000;
		
		// 校验物料权限
		public final static long CHECK_USER_MTRL_POWER = 0x02000;
	}
	
	
	/**
	 * Fourteen flags from 0x0200 to 0x0400000. Zero-padded forms such as 0x0100000 equal 0x100000,
	 * so leading zeros carry no meaning when comparing bits across groups. ALLOT_MTRL_CHECK is
	 * 0x040000 here but 0x0200 in ViWmsMtrl.
	 */
	public static class WmsAllot extends ParamCheckType {
		// 校验与库存接口数据
		public final static long ALLOT_AUDIT_STAT_IS_AUDIT = 0x0200;
		// 校验与库存接口数据
		public final static long MG_TYPE_IS_LPN = 0x0400;
		// 校验与库存接口数据
		public final static long SRC_STORE_IS_AUTH = 0x0800;
		// 校验与库存接口数据
		public final static long MG_TYPE_IS_PART_NO_OR_LOTNO = 0x01000;
		// 校验与库存接口数据
		public final static long ALLOT_STAT_IS_NOT_START_OR_ALLOT_IN = 0x02000;
		// 校验与库存接口数据
		public final static long TO_STORE_IS_AUTH = 0x04000;
		// 校验与库存接口数据
		public final static long ALLOT_STAT_IS_ALLOT_IN_OR_ALLOT_DONE = 0x08000;
		// 校验与库存接口数据
		public final static long RCV_TYPE_IS_ALLOT_IN_OR_ALLOT_DONE = 0x010000;
		// 校验与库存接口数据
		public final static long RCV_STAT_IS_NONE_OR_DOING = 0x020000;
		// 校验与库存接口数据
		public final static long ALLOT_MTRL_CHECK = 0x040000;	
		// 校验与库存接口数据
		public final static long TO_ORG_CDE_EQ_WEB_ORG_CODE = 0x080000;
		// 校验MG_TYPE_IS_LPN
		public final static long MG_TYPY_BY_LPN = 0x0100000;
		
		// 校验PICK单
		public final static long IS_ALLOT_PICK = 0x0200000;
		
		// 校验物料权限
		public final static long CHECK_USER_MTRL_POWER = 0x0400000;
		
	}
	
	/**
	 * GET_ALL_STOCK_QTY is its own bit, 0x08000, not the OR of GET_GOOD_STOCK_QTY and
	 * GET_BAD_STOCK_QTY (0x02000 | 0x04000 = 0x06000), so a mask that asks for good and bad
	 * separately does not contain it.
	 */
	public static class ViWmsMtrl extends ParamCheckType {
		// 校验与库存接口数据
		public final static long ALLOT_MTRL_CHECK = 0x0200;
		// 物料是否在报关信息内
		public final static long ALLOT_MTRL_BONDED_CHECK = 0x0400;
		
		/**
		 * IS_BONDED_Y and IS_BONDED_N on the next line are separate bits, 0x0800 and 0x01000, so a
		 * mask can carry either, both or neither.
		 */
		public final static long IS_BONDED_Y = 0x0800;
		
		public final static long IS_BONDED_N = 0x01000;
		
		// 获取良品库存数量
		public final static long GET_GOOD_STOCK_QTY = 0x02000;
		
		// 获取不良库存数量
		public final static long GET_BAD_STOCK_QTY = 0x04000;
		
		// 获取所有库存数量
		public final static long GET_ALL_STOCK_QTY = 0x08000;
		
		// 获取保税物流翻仓数据
		public final static long GET_MN_CUSTOM_STOCK_QTY = 0x010000;

	}
	
	/**
	 * Both flags have the same names and values (0x0200, 0x0400) as the first two flags of
	 * ViBsMoSmt.
	 */
	public static class WmsRcvMn extends ParamCheckType {
		// 生产订单未取消
		public final static long NOT_CANCEL = 0x0200;
		// 生产订单未结束
		public final static long NOT_OVER = 0x0400;

	}
	
	/**
	 * Uses the same five bits as WmsBackQcCfmMo. The two differ only at 0x01000, which is
	 * MATCH_WMSP0030 here and MATCH_WMSP0031 there.
	 */
	public static class WmsBackCfmMo extends ParamCheckType {
		// 生产订单未取消
		public final static long NOT_CANCEL = 0x0200;
		// 生产订单未结束
		public final static long NOT_OVER = 0x0400;
		// 补料信息与单据类型一致
		public final static long MATCH_WMSP0037 = 0x0800;
		// 补料地点与线别一致
		public final static long MATCH_WMSP0030 = 0x01000;
		// 条码是否允许退料确认:0(只能退料)
		public final static long MN_LPN_ALLOW_CFM = 0x02000;

	}
	
	/**
	 * MATCH_WMSP0037 is 0x04000 here but 0x0800 in WmsBackCfmMo; MN_LPN_ALLOW_CFM is 0x02000 in
	 * both.
	 */
	public static class WmsBackCfmOut extends ParamCheckType {
		// 入库单与补料需求单单据类型一致
		public final static long MATCH_PMN_TYPE = 0x0200;
		// 单据状态<>已审核
		public final static long PMN_AUDIT_STAT_CHECKED = 0x0400;
		// 入库库存与补料需求单入库指示一致
		public final static long MATCH_BSP145 = 0x0800;
		// 入库库存与补料需求单库存指示一致
		public final static long MATCH_BSP146 = 0x01000;
		// 条码是否允许退料确认:0(只能退料)
		public final static long MN_LPN_ALLOW_CFM = 0x02000;
		// 补料需求单补料信息与单据类型一致
		public final static long MATCH_WMSP0037 = 0x04000;
		// 补料需求单补料地点与线别一致
		public final static long MATCH_WMSP0030 = 0x08000;
	}

	
	/**
	 * Same bits as WmsBackCfmMo, with MATCH_WMSP0031 at 0x01000 in place of MATCH_WMSP0030.
	 */
	public static class WmsBackQcCfmMo extends ParamCheckType {
		// 生产订单未取消
		public final static long NOT_CANCEL = 0x0200;
		// 生产订单未结束
		public final static long NOT_OVER = 0x0400;
		// 补料信息与单据类型一致
		public final static long MATCH_WMSP0037 = 0x0800;
		// 补料地点与线别一致
		public final static long MATCH_WMSP0031 = 0x01000;
		// 条码是否允许退料确认:0(只能退料)
		public final static long MN_LPN_ALLOW_CFM = 0x02000;
	}
	
	/**
	 * Matches WmsBackCfmOut bit for bit, except that 0x01000 is MATCH_BSP147 instead of
	 * MATCH_BSP146 and 0x08000 is MATCH_WMSP0031 instead of MATCH_WMSP0030.
	 */
	public static class WmsBackQcCfmOut extends ParamCheckType {
		// 入库单与补料需求单单据类型一致
		public final static long MATCH_PMN_TYPE = 0x0200;
		// 单据状态<>已审核
		public final static long PMN_AUDIT_STAT_CHECKED = 0x0400;
		// 入库库存与补料需求单入库指示一致
		public final static long MATCH_BSP145 = 0x0800;
		// 入库库存与补料需求单库存指示一致
		public final static long MATCH_BSP147 = 0x01000;
		// 条码是否允许退料确认:0(只能退料)
		public final static long MN_LPN_ALLOW_CFM = 0x02000;
		// 补料需求单补料类型
		public final static long MATCH_WMSP0037 = 0x04000;
		// 补料需求单补料地点
		public final static long MATCH_WMSP0031 = 0x08000;
	}
	
	/**
	 * A single flag at 0x0200.
	 */
	public static class WmsShwQueue extends ParamCheckType {
		// 物料条码状态不为解抽单
		public final static long UN_LOCK_DOC_CHECK = 0x0200;
	}
	
	/**
	 * The two status flags are separate bits, 0x0200 and 0x0400, so both can be set in one mask
	 * (0x0600).
	 */
	public static class WmsRoMtrlDt extends ParamCheckType {
		// 物料条码状态为成功退料
		public final static long IS_MTRL_RO_STAT_FAILED = 0x0200;
		// 物料条码状态不为成功退料
		public final static long IS_MTRL_RO_STAT_SUCCESS = 0x0400;
		
	}
	
	/**
	 * The borrow and return flags are separate bits, 0x0200 and 0x0400.
	 */
	public static class WmsBrwHd extends ParamCheckType {
		//物料条码码维必须存在借出单的编码中
		public final static long MTRL_BORROW_BY_LPN_CUSTOM_CHECK = 0x0200;
		//物料条码码维必须存在归还单的编码中
		public final static long MTRL_BACK_BY_LPN_CUSTOM_CHECK = 0x0400;
		
	}
	
	/**
	 * Seven flags from 0x0200 to 0x08000. The LPN and non-LPN source checks sit on separate bits,
	 * 0x04000 and 0x08000, so both management types can be requested with 0x0C000.
	 */
	public static class WmsMtrlChange extends ParamCheckType {
		// 转码单的来源组织和目标组织的WEB中组织必须相等
		public final static long COMPARE_ORG_CODE = 0x0200;
		// 转码确认时转码单单据状态必须是送审审核
		public final static long WMS_AUDIT_STAT_IS_CHECKED = 0x0400;
		// 转码确认时转码单单据状态都必须是未完成
		public final static long MTRL_CHANGE_STAT_NOT_COMP = 0x0800;
		// 转码确认时转码单的来源单据和目标单据的库别编码必须一致
		public final static long STORE_CODE_IS_EQ = 0x01000;
		// 转码确认时转码单的来源单据和目标单据的客户编码必须一致
		public final static long CUST_CODE_IS_EQ = 0x02000;
		// 源物料存在需要转换的条码(MG_TYPE=LPN)
		public final static long EXISTS_MTRL_BE_BY_MG_TYPE_IS_LPN = 0x04000;
		// 源物料存在需要转换的条码(MG_TYPE!=LPN)
		public final static long EXISTS_MTRL_BE_BY_MG_TYPE_IS_MTRL = 0x08000;
	}
	
	/**
	 * Eight flags from 0x0200 to 0x010000. COMPARE_ORG_CODE has the same name and value (0x0200)
	 * as in WmsMtrlChange, and DISASSY_MTRL_MG_TYPE_IS_LPN and DISASSY_MTRL_MG_TYPE_IS_NOT_LPN
	 * take separate bits, 0x01000 and 0x02000.
	 */
	public static class WmsDisassy extends ParamCheckType {
		// 拆解将单据转换后的成品与半成品拆解单必须存在
		public final static long COMPARE_ORG_CODE = 0x0200;
		// 拆解将单据转换后的成品与半成品拆解单单据状态必须已审核
		public final static long AUDIT_STAT_IS_CHECKED = 0x0400;
		// 拆解将单据转换后的成品与半成品拆解单单据状态必须未完成
		public final static long DISASSY_STAT_IS_NOT_COMP = 0x0800;
		// 成本以上拆解单的成品管理类型必须是LPN
		public final static long DISASSY_MTRL_MG_TYPE_IS_LPN = 0x01000;
		// 成本以上拆解单的成品管理类型必须是非LPN
		public final static long DISASSY_MTRL_MG_TYPE_IS_NOT_LPN = 0x02000;
		// 拆解单报工数量必须>0
		public final static long DISASSY_UNCMP_QTY_GREATER_ZERO = 0x04000;
		// 拆解单发料库别与报工库别相等才能报工
		public final static long COMPARE_STORE_CODE = 0x08000;
		// 校验用户关联物料类型的权限
		public final static long CHECK_USER_MTRL_POWER = 0x010000;
	}
}
