/*
 * Defines the bit flags that name individual checks, grouped into one nested static class per
 * business entity, with most groups extending ParamCheckType. Every long flag is a single power of
 * two at bit 9 or above, so a group's flags can be OR-ed into one mask and tested with &, while
 * the same bit stands for different checks in different groups. BsMo, BsWp and BsMtrl run past bit
 * 62 and continue with BigInteger flags built by CoreUtils.toBigInteger from 0x-prefixed strings;
 * read as hexadecimal, these place each value at 2^64 or above. All fields are static and final:
 * the long flags are compile-time constants, while the BigInteger flags and CURRENT_VERSION are
 * computed when their class is initialised.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ParamCheckType;

import java.math.BigInteger;

/**
 * Acts only as a namespace. Its one direct field is CURRENT_VERSION, and every flag lives in a
 * nested static class, so a flag is always written with its group, for example
 * BsCheckType.BsStore.IS_VIRTUAL, and the group is what fixes the bit.
 */
public class BsCheckType{
  
    /** 当前版本 */
    public static final String CURRENT_VERSION = CoreUtils.version6_5_0();
	// PDA打印
	public static class PdaPrint{
		/**
		 * PdaPrint, unlike the other groups, does not extend ParamCheckType, yet it numbers its
		 * one flag the same way: 1L << 9 is 512, the same value as
		 * ViBsDevDx.DEV_STAT_IS_IN_USE_LAY_IDLE and BsStore.PPT_TYPE_IS_MTRL.
		 */
		public static final long LPN_QUERY            = 1L << 9; // lpn查询		
	}
	
	// 设备型号
	public static class ViBsDevDx extends ParamCheckType{
		/**
		 * Bit 9 (512) is where nearly every group begins. Because each group restarts there, a
		 * mask built from this class cannot be told apart from one built from another group, so a
		 * mask has to be read against the same class that built it.
		 */
		public static final long DEV_STAT_IS_IN_USE_LAY_IDLE = 1L << 9;    // 设备状态是否在用闲置
	}

	// 库房
	public static class BsStore extends ParamCheckType{
		/**
		 * BsStore packs 28 flags into bits 9 through 36 with no gap, so the next flag added here
		 * takes 1L << 37. These are static final longs with constant values, so callers compile
		 * the number in. Changing a bit here therefore needs every caller recompiled, or the old
		 * and new numbers will disagree.
		 */
		public static final long PPT_TYPE_IS_MTRL = 1L << 9;               // 库房产权类型是否物料
		public static final long PPT_TYPE_IS_OTHER  = 1L << 10;            // 库房产权类型是否其他
		/**
		 * IS_VIRTUAL and NOT_VIRTUAL are separate bits (2048 and 65536), not one bit and its
		 * absence, so a mask may carry either, both or neither. Example: IS_VIRTUAL |
		 * STORE_TYPE_IS_GOOD = 2048 + 4096 = 6144. Then 6144 & IS_VIRTUAL is 2048, which is
		 * non-zero, while 6144 & NOT_VIRTUAL is 0.
		 */
		public static final long IS_VIRTUAL = 1L << 11;                    // 库房是否虚拟库
		public static final long STORE_TYPE_IS_GOOD = 1L << 12;            // 库房属性是否良品
		public static final long STORE_TYPE_IS_BAD = 1L << 13;             // 库房属性是否不良品
		public static final long STORE_TYPE_IS_SCRAP = 1L << 14;           // 库房属性是否报废
		public static final long STORE_TYPE_IS_DJ = 1L << 15;              // 库房类型是否等待区
		public static final long NOT_VIRTUAL = 1L << 16;                   // 非虚拟库
		public static final long USER_DISTRIBUTION_STORE_CODE = 1L << 17; // 用户的配货库房
		/**
		 * CHECK_USER_STORE_POWER is bit 18 (262144) here but bit 46 in BsLpnStock and bit 33 in
		 * BsMo. The same name yields a different number in each group, so always qualify it with
		 * the group whose checks will read the mask.
		 */
		public static final long CHECK_USER_STORE_POWER = 1L << 18;        // 当前用户是否有库房权限
		/**
		 * NOT_BONDED (bit 19, 524288) and IS_BONDED (bit 20, 1048576) are two independent bits,
		 * like the virtual pair; setting one does not clear the other.
		 */
		public static final long NOT_BONDED = 1L << 19;                    // 库房非保税
		public static final long IS_BONDED = 1L << 20;                     // 库房是保税的
		public static final long IS_MN_STORE_CODE = 1L << 21;              // 物料退货库房
		/**
		 * STORE_BONDED_EQ_MTRL_BONDED here and the two flags at bits 26 and 27 are three distinct
		 * bits (4194304, 67108864 and 134217728), so each can be requested apart from the others.
		 */
		public static final long STORE_BONDED_EQ_MTRL_BONDED = 1L << 22;   // 仓库的保税和物料的保税是否一致
		public static final long ALLOT_TO_STORE_CHECK = 1L << 23;          // 调入库房检查
		public static final long STORE_CODE_IN_TS_MTRL_DT = 1L << 24;      // 是否在仓库产品明细表中（即仓库是否可以存放这个物料）
		public static final long STORE_CODE_NOT_EQ_MN_SCRAP_INC_STORE_CODE = 1L << 25; // 退货库房和报废库房不同
		public static final long STORE_BONDED_EQ_MTRL_F = 1L << 26;        // 物料的保税标记与库房的保税标记是否一致
		public static final long MTRL_BONDED_EQ_STORE_F = 1L << 27;        // 库房的保税标记与物料的保税标记是否一致
		public static final long LIST_BOX_STORE_CODE = 1L << 28;           // 仓库是否已经存在这个排程需求的物料
		public static final long SRC_AND_TO_STORE_IS_NOT_SAME = 1L << 29; // 源库房和调入库房不相同
		public static final long NOT_CONSIGN = 1L << 30;                   // 非寄售库
		/**
		 * 1L << 31 is 2147483648. The L suffix matters from here on. With an int 1, 1 << 31 is
		 * -2147483648, and a shift of 32 or more wraps around, because Java keeps only the low
		 * five bits of an int shift distance.
		 */
		public static final long CUSTOM_MAS_RCV_PDA = 1L << 31;            // 产品是否条码管理完成加载物料
		/**
		 * 1L << 32 is 4294967296, beyond int range. Written as the int expression 1 << 32, it
		 * would wrap to 1 and land on bit 0.
		 */
		public static final long STORE_CODE_IN_WAVE_MN_STORE = 1L << 32;   // 是否存在波次退货库房
		public static final long STORE_TYPE_NOT_DJ = 1L << 33;             // 库房类型非等待区
		public static final long STORE_EXIST_SG_MTRL_STOCK = 1L << 34;     // 是否存在隔离物料库存
		public static final long DT_STORE_BONDED_IS_SAME_MAIN_STOCK = 1L << 35;     // 明细的保税属性与总表属性是否相同
		/**
		 * This is the highest BsStore bit: 1L << 36 = 68719476736, well below the sign bit of a
		 * long.
		 */
		public static final long STORE_CODE_IN_TS_MODEL_DT = 1L << 36;     // 是否在仓库可用机型明细表中（即仓库是否可以存放这个机型）
	}

	// 现有设备功能维护
	public static class BsSwhDev extends ParamCheckType{
		/**
		 * BsSwhDev uses bits 9 through 17 with no gap. Its values overlap those of BsSwhDmd and
		 * BsSwhColour, which also start at bit 9.
		 */
		public static final long SWH_DMD_TYPE_IS_TOWER = 1L << 9;
		public static final long SWH_DMD_TYPE_IS_LIGHT_SHELF = 1L << 10;
		public static final long ORG_CODE_IS_EQUAL = 1L << 11;
		public static final long SWH_DMD_TYPE_IS_INDUCT_SHELF = 1L << 12;
		/**
		 * Example mask for this group: SWH_DMD_TYPE_IS_TOWER | SWHAPI_URL_IS_NOT_NULL = 512 + 8192
		 * = 8704, and 8704 & SWH_DMD_TYPE_IS_LIGHT_SHELF is 0.
		 */
		public static final long SWHAPI_URL_IS_NOT_NULL = 1L << 13;		      // 硬件接口路径不为空,
  		public static final long SWH_DMD_TYPE_IS_SMART_CENTER_STORE = 1L << 14; // 智能总仓
  		public static final long SWHDEV_LOC_STAT_IS_IN_STORE = 1L << 15;      // SWHDEV_LOC_STAT是在库状态
  		public static final long NOT_EXIST_BS_PL_SWH = 1L << 16;              // 是否存在线边仓
  		public static final long SWHDEV_LOC_STAT_IS_ON_LINE = 1L << 17;       // SWHDEV_LOC_STAT是在线状态
	}

	// 智能仓位
	public static class BsStoreloc extends ParamCheckType{
		/**
		 * BsStoreloc holds bits 9 through 15. NOT_SWH_LOC (bit 10, 1024) and IS_SWH_LOC (bit 14,
		 * 16384) are separate bits, so asking for one says nothing about the other.
		 */
		public static final long STORELOC_TYPE_NOT_DJ = 1L << 9;        // 库位类型是否等待区
		public static final long NOT_SWH_LOC = 1L << 10;                // 不是智能仓位
  		public static final long STORESUB_CODE_EQ = 1L << 11;           // 子仓库代码是否与参数想等
  		public static final long STORERACK_CODE_EQ = 1L << 12;          // 货架代码是否与参数想等
  		public static final long SWH_DMD_TYPE_NOT_SMART_WHSE = 1L << 13; // 设备类型不为智能仓
  		public static final long IS_SWH_LOC = 1L << 14;                 // 是智能仓位
  		public static final long CAN_SCAN_SWH_STORELOC = 1L << 15;      // 能扫描智能库格
	}

	/**
	 * BsSpareMd uses bits 9 through 15. SMD_TYPE_NOT_FEEDER (512) and SMD_TYPE_IS_FEEDER (1024)
	 * are distinct bits, and so are SMD_MG_TYPE_IS_QTY (2048) and SMD_MG_TYPE_IS_ID (4096).
	 */
	public static class BsSpareMd extends ParamCheckType{
		public static final long SMD_TYPE_NOT_FEEDER = 1L << 9;         // 备件型号类型是否Feeder
		public static final long SMD_TYPE_IS_FEEDER = 1L << 10;         // 备件型号类型是否Feeder
		public static final long SMD_MG_TYPE_IS_QTY = 1L << 11;         // 备件型号管理类型是否数量管理
		public static final long SMD_MG_TYPE_IS_ID = 1L << 12;          // 备件型号管理类型是否ID管理
		public static final long SMD_EAM_AU_SMD_DT_EXISTS = 1L << 13;   // 存在设备资产备件型号表
		/**
		 * Bits 13, 14 and 15 (8192, 16384 and 32768) are independent, so a mask holding only bit
		 * 14 does not also request bit 13.
		 */
		public static final long SMD_EAM_AU_SMD_DT_ENABLE_EAM_RTN_IS_TRUE = 1L << 14;   // 存在设备资产备件型号表且可以EAM允许归还为真
		public static final long SMD_EAM_AU_SMD_DT_EAM_RCV_STAT_NOT_COMPLETE = 1L << 15;   // 设备资产备件型号表状态不为领取关结
	}

	// 群副岗位
	public static class BsPost extends ParamCheckType{
		/**
		 * BsPost uses bits 9 through 12. Its COMPARE_DEPT_CODE is 4096 (bit 12), whereas
		 * BsEmp.COMPARE_DEPT_CODE is 8192 (bit 13).
		 */
		public static final long IS_PARENT_PS_CODE = 1L << 9;           // 是否父岗位
	  	public static final long PS_CODE_IS_EXIST_IN_BS_MO_MN_POST = 1L << 10; // 父岗位是否存在于物料型号群副岗位表
	  	public static final long PS_STAT_IS_NOT_CMP  = 1L << 11;        // 父岗位状态非未完工 
	  	public static final long COMPARE_DEPT_CODE = 1L << 12;          // 比较员工工单部门代码
	}	
	
	/**
	 * BsPostRgop declares no flags of its own, so it offers only what ParamCheckType provides.
	 */
	public static class BsPostRgop extends ParamCheckType{
		
	}

	
	/**
	 * BsGop uses bits 9 through 12; a mask requesting all four is 512 + 1024 + 2048 + 4096 = 7680.
	 */
	public static class BsGop extends ParamCheckType{
		public static final long GOP_LEVEL_GE_LOW_GOP_LEVEL = 1L << 9;  // 岗位层级大于低层级岗位层级
	  	public static final long BS_WPPOST_DT_GOP_CODE = 1L << 10;       // bs_wppost_dt是否存在gop_code
	  	public static final long GOP_CODE_EXIST_POST_RGOP = 1L << 11;   // 岗位是否存在于现有岗位适配表
	  	public static final long GOP_CODE_NE_BOF_GOP_CODE = 1L << 12;   // 岗位是否与BOF外包岗位不相等
	}	
	
	/**
	 * BsEmp spans bits 9 through 26 with no gap, 18 flags in all. The highest, EM_NOT_IN_OTHER_WC,
	 * is 1L << 26 = 67108864.
	 */
	public static class BsEmp extends ParamCheckType{
		public static final long STAT_IS_INCUMBENCY = 1L << 9;          // 员工状态是否在职
		public static final long IMS_USER_IS_INCUMBENCY = 1L << 10;     // 用户表对该员工是否为在职
		/**
		 * EMP_WIHT_INCUMBENCY is bit 11 (2048) and STAT_IS_INCUMBENCY is bit 9 (512). They are
		 * separate flags, so either can be set without the other.
		 */
		public static final long EMP_WIHT_INCUMBENCY = 1L << 11;        // 员工状态是否在职
		/**
		 * COMPARE_ORG_CODE is bit 12 (4096) here and bit 10 (1024) in BsLpnStock.
		 */
		public static final long COMPARE_ORG_CODE = 1L << 12;           // 比较员工组织架构和USER的是否相等
		public static final long COMPARE_DEPT_CODE = 1L << 13;          // 比较员工部门和USER的是否相等
  		public static final long COMPARE_TEAM_CODE = 1L << 14;          // 比较员工班组和USER的是否相等
  		public static final long EMP_CODE_CHECK_TEAM_CODE = 1L << 15;   // 员工代码是否属于班组代码
  		public static final long LOGIN_USER_CODE_IS_EXIST = 1L << 16;   // 用户代码是否与参数相等
  		public static final long EMP_IS_OLD = 1L << 17;                 // 员工非空非家属
  		/**
  		 * Bits 18 to 21 (262144, 524288, 1048576 and 2097152) are four independent bits; OR-ing
  		 * all four gives 3932160.
  		 */
  		public static final long EM_EXISTS_MAS_RCV_BASE = 1L << 18;     // 领料人员是否存在终端领料份数域
  		public static final long EM_IS_VALID_MAS_RCV_BASE = 1L << 19;   // 领料人员是否终端领料份数域在效期范围内
  		public static final long EM_SAME_PT_IN_MAS_RCV_BASE = 1L << 20; // 领料人员和终端领料份数域产区一致
  		public static final long EM_VALID_IN_MAS_RCV_BASE = 1L << 21;
  		/**
  		 * CUSTOM_MAS_RCV_PDA is bit 22 (4194304) here but bit 31 in BsStore, so the two groups'
  		 * constants are not interchangeable.
  		 */
  		public static final long CUSTOM_MAS_RCV_PDA = 1L << 22;         // 产品是否条码管理完成加载物料
  		public static final long EXIST_EM_POST = 1L << 23;              // 是否存在眼睛岗位
  		public static final long EXIST_EM_GOP = 1L << 24;               // 是否存在眼睛
  		public static final long CHECK_EM_POST_GOP = 1L << 25;          // 是否满足配置的岗位与眼睛
  		public static final long EM_NOT_IN_OTHER_WC = 1L << 26;         // 员工不在其他工作中
	}	
	
	/**
	 * BsEmpExceType reuses two BsEmp names. STAT_IS_INCUMBENCY keeps bit 9 (512) in both, but
	 * LOGIN_USER_CODE_IS_EXIST is bit 10 (1024) here against bit 16 (65536) in BsEmp.
	 */
	public static class BsEmpExceType extends ParamCheckType{
		public static final long STAT_IS_INCUMBENCY = 1L << 9;   
		public static final long LOGIN_USER_CODE_IS_EXIST = 1L << 10; 
	}
	
	/**
	 * BsImp uses bits 9 to 11; all three together make 3584.
	 */
	public static class BsImp extends ParamCheckType{
		public static final long STAT_IS_POINT = 1L << 9;               // 状态是否刻点
		public static final long IMP_TYPE_IS_BOM = 1L << 10;            // 刻点是否bom
		public static final long IS_DEF = 1L << 11;                     // 是否默认
	}
	
	/**
	 * ViBsProd holds bits 9 through 30 without gaps; its top flag is 1L << 30 = 1073741824.
	 */
	public static class ViBsProd extends ParamCheckType{
		public static final long MTRLPTYPE_IS_NONE = 1L << 9;                   // 产品类型是否非成品半成品
		public static final long MTRLPTYPE_IS_MATERIAL = 1L << 10;              // 产品类型是否普通物料
		public static final long MTRLPTYPE_IS_PRODUCT = 1L << 11;               // 产品类型是否成品
		public static final long MTRLPTYPE_IS_SELF_PRODUCT = 1L << 12;          // 产品类型是否半成品
		/**
		 * MTRLPTYPE_IS_PRODUCT_OR_SELF_PRODUCT is its own bit 13 (8192), not the union of bits 11
		 * and 12. MTRLPTYPE_IS_PRODUCT | MTRLPTYPE_IS_SELF_PRODUCT is 2048 + 4096 = 6144, and 6144
		 * & 8192 is 0.
		 */
		public static final long MTRLPTYPE_IS_PRODUCT_OR_SELF_PRODUCT = 1L <<13;// 产品类型是否成品或半成品
		public static final long EXIST_CAD_DATA = 1L << 14;                     // 是否存在CAD文件数据
		public static final long PHASE_CODE_IS_FROM_INTERFACE = 1L << 15;       // 阶段是否为ERP接口
		public static final long GET_QC_MTRL_INFO = 1L << 16;                   // 获取小ＱＣ产品物料信息
		public static final long GET_SMT_MTRL_JOINED_BOARD = 1L << 17;          // 获取SMT产品物料拼版率信息
		/**
		 * PROD_NOT_EQ_MTRL (bit 18), PROD_NOT_EQ_REPLMTRL (bit 19) and CPROD_NOT_EQ_CMTRL (bit 20)
		 * are three separate bits: 262144, 524288 and 1048576.
		 */
		public static final long PROD_NOT_EQ_MTRL = 1L << 18;                   // 固定物料自己不能包含自己；父阶段和主阶段不能选择同一个
		public static final long PROD_NOT_EQ_REPLMTRL = 1L << 19;               // 产品型号是否与替代物料型号相同
		public static final long CPROD_NOT_EQ_CMTRL = 1L << 20;                 // 部品型号与部品物料型号相同
		public static final long GET_DRAW_NO = 1L << 21;                        // 获取图号
		public static final long GET_DEF_TP_CODE = 1L << 22;                    // 根据产品代码，层级，BOM版本和阶段获取工艺
		public static final long IS_BOMVER_CTRL = 1L << 23;                     // 是否BOM版本管控
		public static final long PHASE_CODE_EQ = 1L << 24;                      // 阶段代码与阶段相等
		public static final long PHASE_TYPE_EQ_NOT_IMS = 1L << 25;              // 是否来源非IMS产品
		/**
		 * NOT_EXISTS_BS_PROD_LB (bit 26), NOT_EXISTS_BS_PROD_LB_SUB (bit 27) and
		 * NOT_EXISTS_PROD_LB (bit 30) are distinct bits, so each must be requested on its own.
		 */
		public static final long NOT_EXISTS_BS_PROD_LB = 1L << 26;              // 物料型号不存在于产品标签表
		public static final long NOT_EXISTS_BS_PROD_LB_SUB = 1L << 27;          // 物料型号不存在于产品标签解释表
		/**
		 * PHASE_TYPE_IS_MAS is bit 28 here. The same name has other positions, and even another
		 * type, in BsTp, BsPl, BsWplan, BsWp, BsMoMas and BsMo.
		 */
		public static final long PHASE_TYPE_IS_MAS = 1L << 28;                  // 阶段类型是否终端
		public static final long PROD_STORE_BONDED_IS_SAME = 1L << 29;          // 物料的保税与独立关联工单告别所关联物料保税的一致性
		public static final long NOT_EXISTS_PROD_LB = 1L << 30;                 // 物料是否存在物料型号标签表
	}
	
	/**
	 * BsWu runs from bit 9 to bit 31 but assigns nothing to bit 11: WP_CODE_IS_EQUAL at bit 10 is
	 * followed directly by bit 12.
	 */
	public static class  BsWu extends ParamCheckType{
		public static final long PHASE_CODE_IS_EQUAL = 1L << 9;         // 来源阶段是否与参数相同
		public static final long WP_CODE_IS_EQUAL = 1L << 10;           // 来源工序是否与参数相同
		/**
		 * 1L << 12 = 4096. A new BsWu flag must not reuse a bit already taken here, since two
		 * names on one bit could not be told apart in a mask.
		 */
		public static final long WU_OR_PHASE_NOT_EQ = 1L << 12;         // 生产计划阶段是否与工单阶段是否一致
		public static final long WU_IS_VAILD = 1L << 13;                // 当前生产计划是否有效
		public static final long CHECK_PL_STD_CY = 1L << 14;            // 检查生产计划 防注水，防注款
  		public static final long PL_CODE_IS_EQUAL = 1L << 15;           // 来源生产计划相同
  		public static final long WU_CODE_EXIST_SCHED = 1L << 16;        // 计划工单详细信息存在排程
  		public static final long WU_CODE_CHECK_WC_CODE = 1L << 17;      // 生产计划工站与参数是否一致
  		/**
  		 * WU_CODE_IN_MO_PROG_WP (bit 18) and WU_CODE_EXIST_MO_PROG_WP (bit 19) are separate bits,
  		 * and so are WU_IS_MO_PROG_WP (bit 29) and WU_IS_MO_PROG_WP2 (bit 31).
  		 */
  		public static final long WU_CODE_IN_MO_PROG_WP = 1L << 18;      // 生产计划工站与参数是否一致 SMT触发orm
		public static final long WU_CODE_EXIST_MO_PROG_WP = 1L << 19;   // 生产计划工站与参数是否一致 终端触发orm
        public static final long WU_GET_DEV = 1L << 20;                 // 获取生产计划上机台信息
  		public static final long GET_WU_MAS_DATA = 1L << 21;            // 获取生产计划上终端生产线信息
		/**
		 * GET_INVEST_MO_WU_WP is a long here (bit 22, 4194304) but a BigInteger in BsMo. The two
		 * are different types and cannot be combined with | without converting one.
		 */
		public static final long GET_INVEST_MO_WU_WP = 1L << 22;        // 获取生产计划上终端调查工序信息，适用于新版ARO
		public static final long WU_CODE_CHECK_SCHED_WP = 1L << 23;   //生产计划存在开工工序
		public static final long WU_IN_PROG_NOT_POST = 1L << 24;   //生产计划正在执行哪道工序，进度未处理
		public static final long WU_IN_PROG_AND_CHECK = 1L << 25;   //生产计划是否正在生产，并进行进度检查
		public static final long WU_CHECK_WP_CODE = 1L << 26;   //生产计划检查仓员工是否有岗位必须与工序相同
		public static final long WU_CODE_CHECK_WC_CODE_NULL = 1L << 27;      // 当前生产计划工站是否存在，不存在可用
		public static final long BS_DEV_WU_CHECK_WU_CODE = 1L << 28;  //  设备负责生产计划
		public static final long WU_IS_MO_PROG_WP = 1L << 29;  //  生产计划工单
		public static final long MES_WP_RPTWORK = 1L << 30;  //  检查工单增量/报工是否存在男仓-卷取，波峰-印刷贴片
		/**
		 * 1L << 31 = 2147483648 is the top BsWu bit; the int shift 1 << 31 would be negative.
		 */
		public static final long WU_IS_MO_PROG_WP2 = 1L << 31;  //  生产计划工单
	}
	
	/**
	 * BsSup uses bits 9 through 11: 512, 1024 and 2048.
	 */
	public static class BsSup extends ParamCheckType{
		public static final long AUTHE_STATE_IS_YES_AUTHE = 1L << 9;      // 是否已审核供应商
		public static final long CHECK_USER_SUP_POWER = 1L << 10;        // 检查用户供应商权限
	    public static final long CHECK_CAN_OUTSOURCE = 1L << 11;        // 是否允许外协供应商	
	}
	
	/**
	 * BsLpnAttrRma has one flag, at bit 9 (512).
	 */
	public static class BsLpnAttrRma extends ParamCheckType{
		public static final long CHECK_CREATED_DATE = 1L << 9; 

	}

	//生产工单
	public static class BsMo extends ParamCheckType {
		/**
		 * BsMo gives a long flag to every bit from 9 to 62, 54 in all, then continues with
		 * BigInteger flags from 2^64. No bit from 9 to 62 is open in this group.
		 */
		public static final long MES_MO_SIN = 1L << 9;
		public static final long MO_IS_VALID_MTOOL = 1L << 10;                // MES_MO_SIN 是否有效,模具刀具服务
	  	public static final long NOT_CANCEL = 1L << 11;                       // 非取消状态
	  	public static final long NOT_OVER = 1L << 12;                         // 非已结关状态		
	  	/**
	  	 * MO_STAT_NOT_SUCCESS_WORK is bit 13 (8192) here, bit 18 in BsMoMas and bit 10 in BsMoPcb.
	  	 */
	  	public static final long MO_STAT_NOT_SUCCESS_WORK = 1L << 13;         // MO_STAT状态非成功做工
	  	public static final long PHASE_TYPE_IS_SMT_MUST_IS_PROCHK = 1L << 14;// BS_MO阶段类型是SMT阶段且是产前表标记同时满足
	  	public static final long CHECK_SKU_INFO = 1L << 15;                   // 是否与原SKU号一致，否则禁止GEN_MTRL_NO的退库单
		public static final long MO_IS_VALID_POST = 1L << 16;                 // MES_MO_SIN 是否有效,岗位服务	
  		public static final long CHECK_USER_PL_POWER = 1L << 17;              // 判断当前用户是否有该条生产计划权限	
  		/**
  		 * MO_NOT_EQ (bit 18), MO_GRP_IS_EQ (bit 19) and PL_CODE_IS_EQ (bit 20) are separate bits:
  		 * 262144, 524288 and 1048576.
  		 */
  		public static final long MO_NOT_EQ = 1L << 18;                        // 工单不相等
  		public static final long MO_GRP_IS_EQ = 1L << 19;                     // 工单序号组相等
  		public static final long PL_CODE_IS_EQ = 1L << 20;                    // 生产计划相等
  		public static final long NOT_TF_LOCK = 1L << 21;                      // 非投产锁定状态
  		public static final long PHASE_CODE_IS_EQ = 1L << 22;                 // 工单阶段是否相等
  		public static final long MO_TYPE_TO_INCLUDE_POS = 1L << 23;           // 工单类型是否包含了目盖.小ＱＣ
		public static final long NEED_INCLUDE_POS = 1L << 24;                 // 是否需要包含目盖
  		public static final long IS_PROCHK_IS_TRUE = 1L << 25;                // SMT 工单是否产前表
  		public static final long SMT_DELIVERY_CHECK_MO = 1L << 26;            // SMT备料校验工单
  		public static final long MO_TYPE_TWO_PHASE_TYPE_TR = 1L << 27;        // 获取二次返工工单
  		public static final long SMT_FEEDER_FIRST_AFFIRM = 1L << 28;          // SMTFeeder首件确认
  		/**
  		 * PHASE_IS_EQ (bit 29, 536870912) and PHASE_CODE_IS_EQ (bit 22, 4194304) are separate
  		 * flags.
  		 */
  		public static final long PHASE_IS_EQ = 1L << 29;                      // 阶段相等
  		public static final long SMT_AUTO_COMPLETE_CONFIG = 1L << 30;         // SMT自动完工参数自动完成
  		public static final long SMT_PCB_FEEDING = 1L << 31;                  // SMT上料校验工单
  		public static final long QC_PRJ_IS_EXISTS = 1L << 32;                 // 默认取小QC检验项目是否存在			
		/**
		 * CHECK_USER_STORE_POWER is bit 33 here, 8589934592; the same name is bit 18 in BsStore.
		 */
		public static final long CHECK_USER_STORE_POWER = 1L << 33;           // 用户权限检查 PDA斩仓
  		public static final long BS_MN_MTRL_EXISTS_MG_TYPE_IS_LPN = 1L << 34; // 存在工单退料需求
  		public static final long BS_MN_MTRL_EXISTS_MG_TYPE_NOT_LPN = 1L << 35; // 存在工单ID退料需求
  		public static final long MES_POST_BATCH_DOWN = 1L << 36; // 判断工单是否结束生产且是否为结束生产的最后一个工单
  		public static final long SMT_TRAY_FEEDING = 1L << 37; // SMT拖盘上料工单信息校验
  		public static final long SMT_HANDPUT_FEEDING = 1L << 38; // SMT手工贴装上料工单信息校验
  		public static final long MO_TYPE_IS_ONETWO_AND_INCLUDE_POS_ONE = 1L << 39; // 工单是首次且包含目盖是
  		public static final long SMT_NPMO_FIRST_FEEDING  = 1L << 40; // SMT NPMO 首次上料校验
  		public static final long PT_CODE_IS_EQ = 1L << 41;            // 来源产区相同 
  		public static final long WMS_BACK_MTRL_MO_CHECK = 1L << 42;   // 工单退料校验
  		/**
  		 * The lowercase l in 1l is the same long suffix as L, so 1l << 43 equals 1L << 43 =
  		 * 8796093022208.
  		 */
  		public static final long IS_MO_MTRLLOC = 1l << 43;            // 工单是否存在于工单物料储位		
  		public static final long IS_MO_MTRLLOC_MTRL_SPCL = 1l << 44;  // 工单是否存在于工单物料储位,过滤位置信息	
  		public static final long MO_STAT_NOT_SUCCESS_WORK_AND_NOT_CLEAN_TAIL = 1L << 45; // 获取工单状态非已结关且未清尾TF-MES
  		public static final long WMS_NOT_IMS_BACK_MO_CHECK = 1l << 46;     // 检查工单是否可退料，管不到;
  		public static final long PHASE_TYPE_IS_NOT_IMS = 1l << 47;             // 来源IMS工单
  		public static final long MO_STAT_IS_IN_PRODUCE_AND_IS_CLEAN_TAIL = 1L << 48; // 获取工单状态非已结关且未清尾
  		public static final long EXISTS_MES_MO_MTRL_LD = 1L << 49;  // 工单是否存在MES工单物料需求
  		public static final long MO_T_IS_PROCHK_IS_TRUE = 1L << 50;  // 判断是否产前表
  		/**
  		 * PHASE_TYPE_IS_SMT is a long at bit 51, while PHASE_TYPE_IS_MAS and PHASE_TYPE_NOT_IMS in
  		 * this group are BigInteger flags, so the two kinds cannot be packed into one long.
  		 */
  		public static final long PHASE_TYPE_IS_SMT = 1L << 51; // SMT阶段类型
  		public static final long SMT_FIRST_AUTO_FEEDING = 1l << 52;         // SMT自动看板上料校验
  		public static final long SMT_MTRLLOC_IPQC = 1L << 53; // SMT无PL的工单储位哇QC看板刷新
  		public static final long PHASE_TYPE_IS_COMMON = 1l << 54; //普通阶段类型
  		public static final long SMT_PGM_CHANGE = 1l << 55;    //SMT换程式
  		public static final long WMS_OUT_STORE_CANCEL_MTRL_MO_CHECK = 1l << 56; // 退料取消发料工单校验
  		public static final long SMT_FIRST_FEEDING = 1l << 57;            // SMT工单首件来料校验
  		public static final long IS_PROG_WP_WU = 1l << 58;            // 终端生产线是否与当前调查工序匹配     		
  		public static final long MAS_MO_NO_USE_JOB = 1L << 59;           // 判断当前工单是否有岗位用工
  		public static final long WMS_BACK_BATCH_MTRL_MO_CHECK = 1l << 60;   // 工单退料校验
  		public static final long SMT_FEEDER_BIND = 1l << 61;            // SMTFeeder绑定
  		/**
  		 * This is the last long bit BsMo uses: 1L << 62 = 4611686018427387904. Bit 63 is skipped,
  		 * since 1L << 63 is Long.MIN_VALUE, a negative number, and the group continues with
  		 * BigInteger flags below.
  		 */
  		public static final long TPSTRU_INFO_MO_TP = 1l << 62;            // 非基线工单根工艺BOM父件检查
	
  		// 超出long范围的校验位
  		public static final BigInteger IS_MO_STDACC =  CoreUtils.toBigInteger("0x000000000000000000000000000000010000000000000000");
  		/**
  		 * This puts digit 2 in the same place, giving 2^65. The following flags step through
  		 * digits 1, 2, 4 and 8 and then move one hex place left, so the bit is 4 × (the number of
  		 * zero digits to its right), plus 0, 1, 2 or 3 for digit 1, 2, 4 or 8.
  		 */
  		public static final BigInteger GET_MTOOL_POST_UP_RE_DATA =  CoreUtils.toBigInteger("0x000000000000000000000000000000020000000000000000");

  		/**
  		 * Digit 4 in the seventeenth place from the right gives 4 × 16^16 = 2^66.
  		 */
  		public static final BigInteger IS_PL_MO_SCHED =  CoreUtils.toBigInteger("0x000000000000000000000000000000040000000000000000");	
  		/**
  		 * Digit 8 in that place gives 2^67, the last value before the 1 moves one hex place left.
  		 */
  		public static final BigInteger INCLUDE_POS_CHECK_EXIST_MTRLLOC =  CoreUtils.toBigInteger("0x000000000000000000000000000000080000000000000000");
  		
		/**
		 * A 1 with seventeen zero digits after it gives 16^17 = 2^68.
		 */
		public static final BigInteger EXISTS_LD_STAT_DATA = CoreUtils.toBigInteger("0x000000000000000000000000000000100000000000000000");        // 检查工单是否存在领料数据
		
		public static final BigInteger TRAN_MTRL_QD = CoreUtils.toBigInteger("0x000000000000000000000000000000200000000000000000");        // 检查工单是否报备
		
		/**
		 * NOTNEED_INCLUDE_POS is 2^70, while NEED_INCLUDE_POS is the long bit 24. They differ in
		 * type as well as position, so one cannot be derived from the other.
		 */
		public static final BigInteger NOTNEED_INCLUDE_POS =  CoreUtils.toBigInteger("0x000000000000000000000000000000400000000000000000");   // 不需要包含目盖
  		public static final BigInteger PHASE_TYPE_NOT_IMS =  CoreUtils.toBigInteger("0x000000000000000000000000000000800000000000000000");

  		/**
  		 * A 1 with eighteen zeros after it gives 2^72. The BsMo BigInteger flags run from 2^64 to
  		 * 2^108 without a gap, one per declaration.
  		 */
  		public static final BigInteger GET_MO_WP_DPART =  CoreUtils.toBigInteger("0x000000000000000000000000000001000000000000000000");
  		public static final BigInteger MO_TP_IS_SAME =  CoreUtils.toBigInteger("0x000000000000000000000000000002000000000000000000");
  		public static final BigInteger GET_MO_WP_BAT_EXEC =  CoreUtils.toBigInteger("0x000000000000000000000000000004000000000000000000"); 
  		public static final BigInteger GET_MO_WP_TF_DATAS =  CoreUtils.toBigInteger("0x000000000000000000000000000008000000000000000000");   
  		public static final BigInteger REVOKE_MO_WP_GET_LBS =  CoreUtils.toBigInteger("0x000000000000000000000000000010000000000000000000");
  		public static final BigInteger MO_PL_IS_SCHED =  CoreUtils.toBigInteger("0x000000000000000000000000000020000000000000000000");
  		public static final BigInteger GET_MO_MAS_DATA =  CoreUtils.toBigInteger("0x000000000000000000000000000040000000000000000000");
  		public static final BigInteger GET_MO_WP_LB_STDQTY =  CoreUtils.toBigInteger("0x000000000000000000000000000080000000000000000000"); 
  		public static final BigInteger HAS_SMT_DEV_TF_DATA =  CoreUtils.toBigInteger("0x000000000000000000000000000100000000000000000000"); 
  		public static final BigInteger GET_ACC_MO_WP_OLBRULE =  CoreUtils.toBigInteger("0x000000000000000000000000000200000000000000000000");  
  		public static final BigInteger GET_INVEST_MO_WU_WP =  CoreUtils.toBigInteger("0x000000000000000000000000000400000000000000000000");
  		public static final BigInteger GET_ACC_MO_WP_LBRULE =  CoreUtils.toBigInteger("0x000000000000000000000000000800000000000000000000");
  		public static final BigInteger GET_MO_PRM_QTY =  CoreUtils.toBigInteger("0x000000000000000000000000001000000000000000000000"); 
  		public static final BigInteger GET_ACC_MO_WP_BINDACC =  CoreUtils.toBigInteger("0x000000000000000000000000002000000000000000000000"); 
  		/**
  		 * PHASE_TYPE_IS_MAS is the BigInteger 2^86 here. The same name is a long at bit 25 in
  		 * BsTp, 27 in BsPl, 16 in BsWplan, 61 in BsWp, 21 in BsMoMas and 28 in ViBsProd.
  		 */
  		public static final BigInteger PHASE_TYPE_IS_MAS =  CoreUtils.toBigInteger("0x000000000000000000000000004000000000000000000000");   // 阶段类型是否终端
  		public static final BigInteger INIT_LBTYPE_CODE_NOT_NULL =  CoreUtils.toBigInteger("0x000000000000000000000000008000000000000000000000"); //非空标签代码非空
  		/**
  		 * A 1 with twenty-two zeros after it gives 16^22 = 2^88.
  		 */
  		public static final BigInteger PHASE_TYPE_NOT_SMT_NOT_IMS =  CoreUtils.toBigInteger("0x000000000000000000000000010000000000000000000000");
  		
  		/**
  		 * function in produce control
  		 */
  		public static final BigInteger SRUSE_SMT_DEV_TF =  CoreUtils.toBigInteger("0x000000000000000000000000020000000000000000000000");
  		/**
  		 * SRUSE_PROCHK_SMT is 2^90, directly after SRUSE_SMT_DEV_TF at 2^89.
  		 */
  		public static final BigInteger SRUSE_PROCHK_SMT =  CoreUtils.toBigInteger("0x000000000000000000000000040000000000000000000000"); 
  		public static final BigInteger MO_STAT_IS_NOT_STOP_WORK =  CoreUtils.toBigInteger("0x000000000000000000000000080000000000000000000000"); 
  		public static final BigInteger GET_SON_NN_QTY_AND_TN_QTY =  CoreUtils.toBigInteger("0x000000000000000000000000100000000000000000000000");   // 获取子阶移动、太能等多个参数
  		
  		public static final BigInteger GET_MAIN_CODE_DOSAGE =  CoreUtils.toBigInteger("0x000000000000000000000000200000000000000000000000"); 
  		public static final BigInteger WC_CODE_IS_EQ =  CoreUtils.toBigInteger("0x000000000000000000000000400000000000000000000000");               // 工站相等
  		
  		/**
  		 * MO_EXISTS_MAS_RCV_MTRL is 8 × 16^23 = 2^95. The next flag is 16^24 = 2^96, where the 1
  		 * moves one hex place left.
  		 */
  		public static final BigInteger MO_EXISTS_MAS_RCV_MTRL =  CoreUtils.toBigInteger("0x000000000000000000000000800000000000000000000000");       // 是否存在终端领料未关
  		public static final BigInteger MO_EXISTS_SMT_DEV_TF =  CoreUtils.toBigInteger("0x000000000000000000000001000000000000000000000000");         // 是否存在smt待看板进料、未锁定、待贴片，排除当前线
  		/**
  		 * MO_EXISTS_SMT_DEV_TF (2^96) and MO_EXISTS_SMT_DEV_TF_LINE (2^97) are separate bits, so
  		 * each is requested on its own.
  		 */
  		public static final BigInteger MO_EXISTS_SMT_DEV_TF_LINE =  CoreUtils.toBigInteger("0x000000000000000000000002000000000000000000000000");    // 是否存在smt待看板进料、未锁定、待贴片，当前线
  		
  		public static final BigInteger GET_MAS_MO_TPWP =  CoreUtils.toBigInteger("0x000000000000000000000004000000000000000000000000");
  		public static final BigInteger WP_EXISTS_MO_TPWP =  CoreUtils.toBigInteger("0x000000000000000000000008000000000000000000000000");  // 工站是否在工单工序
  		
  		public static final BigInteger MTRL_MP_STAT_NOT_NOT =  CoreUtils.toBigInteger("0x000000000000000000000010000000000000000000000000");    // 物料供给方式为啥都不管/推动式/拉动式
  		
  		public static final BigInteger SEC_MO_CODE_EXIST_MTRLLOC =  CoreUtils.toBigInteger("0x000000000000000000000020000000000000000000000000"); //二级工单存在于工单物料储位
  		
  		/**
  		 * IS_MTRLOVER_NOT is 4 × 16^25 = 2^102 and IS_PROCHK_IS_FALSE is 2^103, while
  		 * IS_PROCHK_IS_TRUE is the long bit 25. The true and false forms differ in type as well as
  		 * in bit.
  		 */
  		public static final BigInteger IS_MTRLOVER_NOT =  CoreUtils.toBigInteger("0x000000000000000000000040000000000000000000000000");         // 超领标记是否为否
  		
  		public static final BigInteger IS_PROCHK_IS_FALSE =  CoreUtils.toBigInteger("0x000000000000000000000080000000000000000000000000");  // 小NT 非产前表
  		
  		public static final BigInteger GET_BS_MO_SCHED =  CoreUtils.toBigInteger("0x000000000000000000000100000000000000000000000000");
  		/**
  		 * IS_NOT_EQ_MO_GRACE is 2 × 16^26 = 2^105, and GET_MO_WP_DTSRC_DPART after it is 2^106.
  		 */
  		public static final BigInteger IS_NOT_EQ_MO_GRACE =  CoreUtils.toBigInteger("0x000000000000000000000200000000000000000000000000"); // 不等于拌货工单
  		public static final BigInteger GET_MO_WP_DTSRC_DPART =  CoreUtils.toBigInteger("0x000000000000000000000400000000000000000000000000");
  		
  		
  		public static final BigInteger LPN_LOC_EXISTS_MO =  CoreUtils.toBigInteger("0x000000000000000000000800000000000000000000000000"); //LPN LOC是否存在工单
  		/**
  		 * This is the highest BsMo flag, a 1 with twenty-seven zeros after it: 16^27 = 2^108. A
  		 * further flag would put digit 2 in the same place, giving 2^109.
  		 */
  		public static final BigInteger BS_MO_PHASE_IS_PCB =  CoreUtils.toBigInteger("0x000000000000000000001000000000000000000000000000"); //bs_mo阶段是否是PCB阶段
  		
	

	}
	
   /**
    * BsMtrlSkuHd spans bits 9 through 17. SKU_TYPE_SPCL_IS_FIXED_PREWORK (bit 13, 8192) and
    * SKU_TYPE_SPCL_IS_NOT_FIXED_PREWORK (bit 17, 131072) are separate bits, not one bit's two
    * states.
    */
   public static class BsMtrlSkuHd extends ParamCheckType{
		public static final long SKU_TYPE_SPCL_IS_FIXED_LED = 1L << 9;               // 物料SKU变异是否固定指数LED
		public static final long CHECK_CHANGE_SKU_INFO_BY_WMS_MN = 1L << 10;         // 物料SKU信息是否需根据WMS退料单修改
		public static final long CHECK_CHANGE_SKU_INFO_BY_BS_MO_INCLUDE_POS = 1L << 11; // 物料SKU信息是否需根据带目盖工单根据BS_MO修改
	    public static final long CHECK_CHANGE_SKU_INFO_BY_BS_MO_NOT_INCLUDE_POS = 1L << 12; // 物料SKU信息是否需根据不带目盖工单根据BS_MO修改
	    public static final long SKU_TYPE_SPCL_IS_FIXED_PREWORK = 1L << 13;          // 物料SKU变异是否固定指数前锚次
	    public static final long IS_PGM_VALIDATE = 1L << 14;                         // 是否程式校验
		/**
		 * MTRL_IS_USE_SKU is bit 15 (32768) here and bit 9 (512) in BsMtrl; the names match but
		 * the values do not.
		 */
		public static final long MTRL_IS_USE_SKU = 1L << 15;                         // 物料是否使用SKU
		public static final long SKU_EXISTS_MN_OPTS = 1L << 16;                      // PDA调拨单认允可数量与实发数量的差
		public static final long SKU_TYPE_SPCL_IS_NOT_FIXED_PREWORK = 1L << 17;      // 物料SKU变异是否固定指数前锚次
   }	
		
	public static class BsMtrlSkuDt extends ParamCheckType{
		/**
		 * BsMtrlSkuDt has a single flag, at bit 9 (512).
		 */
		public static final long SKU_TYPE_SPCL_BOM_VER = 1L << 9;                    // 物料SKU型号变异是否BOM版本
	}
	
	/**
	 * BsMtoolMd uses bits 9 through 17 with no gap. MMD_TYPE_NOT_DRILL_AND_GONG_KNIVES is its own
	 * bit 16, which is not the same as leaving bits 14 and 15 unset.
	 */
	public static class BsMtoolMd extends ParamCheckType{
		public static final long MMD_TYPE_IS_GENERAL = 1L << 9;                      // 模刀具型号类型是否一般模具
		public static final long MMD_TYPE_IS_STENCIL = 1L << 10;                     // 模刀具型号类型是否钢网
        public static final long MMD_TYPE_IS_SCRAPER = 1L << 11;                     // 模刀具型号类型是否刮刀
 		public static final long MAIN_MMD_CODE_TYPE_IS_MMD_CODE_TYPE = 1L << 12;     // 主模刀具型号标签代码类型是否与参数相同
		/**
		 * NEED_ADJUST_IS_TRUE is bit 13 (8192) here and bit 10 (1024) in BsDevMd.
		 */
		public static final long NEED_ADJUST_IS_TRUE = 1L << 13;                     // 是否需要调试和记录调试记录
		public static final long MMD_TYPE_IS_DRILL = 1L << 14;                       // 模刀具型号类型是否钻嘴		
		public static final long MMD_TYPE_IS_GONG_KNIVES = 1L << 15;                 // 模刀具型号类型是否铣刀
		public static final long MMD_TYPE_NOT_DRILL_AND_GONG_KNIVES = 1L << 16;      // 模刀具型号类型非钻嘴及铣刀
		public static final long MMD_TYPE_IN_PCB = 1L << 17;                          // 模刀具型号类型是否为PCB
	}
	
	/**
	 * BsMtool uses bit 9 and then bits 12 to 17; no flag here takes bit 10 or 11.
	 */
	public static class BsMtool extends ParamCheckType{
		public static final long MTOOL_STAT_IS_NORMAL = 1L << 9;                   // 模刀具状态是否正常使用
		/**
		 * MTOOL_STAT_IN_NORMAL_OR_UPKEEP has its own bit 12 (4096), so a mask holding only
		 * MTOOL_STAT_IS_NORMAL (512) does not include it.
		 */
		public static final long MTOOL_STAT_IN_NORMAL_OR_UPKEEP = 1L << 12;         // 模刀具状态是否正常使用或保养
		public static final long MTOOL_STAT_IS_BAD = 1L << 13;                      // 模刀具状态是否不良
		public static final long BS_MO_MN_MTOOL_IS_EXISTS = 1L << 14;               // 存在物料型号模刀具表
		/**
		 * MMD_CODE_IS_EQ, STORE_CODE_IS_EQ and STORELOC_CODE_IS_EQ sit at bits 15, 16 and 17.
		 * BsSpare uses the same three bits for its matching trio, while BsDev puts its store pair
		 * at bits 51 and 52.
		 */
		public static final long MMD_CODE_IS_EQ = 1L << 15;                         // 型号相同
		public static final long STORE_CODE_IS_EQ = 1L << 16;                       // 仓库相同
		public static final long STORELOC_CODE_IS_EQ = 1L << 17;                    // 仓位相同	
	}
	
	/**
	 * BsMtoolPls has one flag, at bit 9 (512).
	 */
	public static class BsMtoolPls extends ParamCheckType{	
		public static final long MMD_TYPE_IS_INJECTION_MOLD = 1L << 9;      // 锁附类型是否为注塑夹具
	}
	
	/**
	 * BsSpare follows BsMtool's layout: bits 9 and 10, nothing at 11, then bits 12 through 17.
	 */
	public static class BsSpare extends ParamCheckType{	
		public static final long SMD_MG_TYPE_IS_IDMANAG = 1L << 9;        // 备件型号批次管理类型ID管理
		public static final long SMD_MG_TYPE_IS_QTYMANAG = 1L << 10;        // 备件型号批次管理类型数量管理
		public static final long SPARE_STAT_IN_NORMAL_OR_UPKEEP = 1L << 12; // 备件状态是否正常使用或保养
		public static final long SPARE_STAT_IS_NORMAL_BAD = 1L << 13;       // 备件状态是正常使用或不良		
		/**
		 * SMD_TYPE_IS_FEEDER is bit 14 (16384) here and bit 10 (1024) in BsSpareMd.
		 */
		public static final long SMD_TYPE_IS_FEEDER = 1L << 14;             // 财件型号类型是否为Feeder
		public static final long SMD_CODE_IS_EQ = 1L << 15;                 // 型号相同
		public static final long STORE_CODE_IS_EQ = 1L << 16;               // 仓库相同
		public static final long STORELOC_CODE_IS_EQ = 1L << 17;            // 仓位相同		
	}	

	/**
	 * BsLpnStock starts at bit 10 rather than 9 and runs through bit 40. It assigns nothing to
	 * bits 41 to 44, then resumes at 45 and ends at 51.
	 */
	public static class BsLpnStock extends ParamCheckType{
    	public static final long COMPARE_ORG_CODE = 1L<<10;                    // 用户所属组织结构和类型
		public static final long LPN_TYPE_IS_UNKNOWN = 1L << 11;               // LPN类型是否未知
		public static final long LPN_TYPE_IS_SEQ = 1L << 12;                   // LPN类型类型是序号
		public static final long LPN_TYPE_IS_PACK = 1L << 13;                  // LPN类型类型是包
		/**
		 * LOC_STAT_IS_IN (16384) and LOC_STAT_IS_OUT (32768) are separate bits; a mask may hold
		 * both, either or neither.
		 */
		public static final long LOC_STAT_IS_IN = 1L << 14;                    // LPN位置是在库
		public static final long LOC_STAT_IS_OUT = 1L << 15;				   // LPN位置是出库
		/**
		 * The quality flags fill bits 16 to 21 as three is/not pairs (unknown, good and bad), each
		 * member with a bit of its own. For instance, QLTY_STAT_GOOD | QLTY_STAT_NOT_BAD = 262144
		 * + 2097152 = 2359296.
		 */
		public static final long QLTY_STAT_IS_UNKNOWN = 1L << 16;              // LPN质量状况是未知
		public static final long QLTY_STAT_NOT_UNKNOWN = 1L << 17;             // LPN质量状况是不未知
		public static final long QLTY_STAT_GOOD =  1L << 18;                   // LPN质量状况是良品
		public static final long QLTY_STAT_NOT_GOOD = 1L << 19;                // LPN质量状况是非良品
		public static final long QLTY_STAT_IS_BAD = 1L << 20;                  // LPN质量状况是不良品
		public static final long QLTY_STAT_NOT_BAD = 1L << 21;                 // LPN质量状况是非不良品
		/**
		 * LPN_QTY_GT_ZERO (bit 22, 4194304) and LPN_QTY_EQ_ZERO (bit 23, 8388608) are separate
		 * requests, not one bit's two states.
		 */
		public static final long LPN_QTY_GT_ZERO = 1L << 22;                   // LPN数量大于零
		public static final long LPN_QTY_EQ_ZERO = 1L << 23;                   // LPN数量等于零
		public static final long STORELOC_CODE_IS_EMPTY = 1L << 24;            // 仓位代码为空
		public static final long STORELOC_CODE_NOT_EMPTY = 1L << 25;           // 仓位代码非空
		public static final long IS_USEUP = 1L << 26;                          // LPN用完收回
		public static final long NOT_USEUP = 1L << 27;                         // LPN不用完收回
		public static final long IS_SCRAP = 1L << 28;                          // LPN报废
		public static final long NOT_SCRAP = 1L << 29;                         // LPN不报废
		public static final long MSD_STAT_NOT_BAKE  = 1L << 30;                // LPN非需烘烤状态（习惯）在ASYS_CODEVAL桶
		public static final long IS_RC = 1L << 31;                             // LPN卷需退库
		public static final long NOT_RC = 1L << 32;                            // LPN非卷需退库
		/**
		 * The lock-type flags run from bit 33 to bit 37, then continue with
		 * LPN_LOCK_TYPE_IS_LIGHT_SHELVES_OR_NOT_LOCK at 48 and LPN_LOCK_TYPE_IS_WAVE_PICK at 50.
		 * Combined names such as LPN_LOCK_TYPE_NOT_LOCK_OR_WAVE_PICK hold their own bit and are
		 * not the OR of the single flags.
		 */
		public static final long LPN_LOCK_TYPE_NOT_LOCK = 1L << 33;            // LPN锁定类型为非锁定
		public static final long LPN_LOCK_TYPE_IS_LOCK = 1L << 34;             // LPN锁定类型为锁定
		public static final long LPN_LOCK_TYPE_IS_ALLOT_PICKING = 1L << 35;    // LPN锁定类型为配货拣料
		public static final long LPN_LOCK_TYPE_NOT_LOCK_OR_WAVE_PICK = 1L << 36;    // LPN锁定类型非锁定和波次拣料
		public static final long LPN_LOCK_TYPE_IS_HANGUP = 1L << 37;           // LPN锁定类型为挂起
		/**
		 * NOT_OVERDUE is 1L << 38 = 274877906944, and OVERDUE is 1L << 39 = 549755813888.
		 */
		public static final long NOT_OVERDUE = 1L << 38;                       // LPN是否过期
		public static final long OVERDUE = 1L << 39;                           // LPN是否过期
		public static final long REVIEW_TIMES_OVER = 1L << 40;                 // 复判是否超期
		/**
		 * COMPARE_STORE_CODE is 1L << 45 = 35184372088832, after the gap at bits 41 to 44.
		 */
		public static final long COMPARE_STORE_CODE = 1L << 45;                // 比较库房
		public static final long CHECK_USER_STORE_POWER = 1L << 46;            // 当前用户是否有库房权限
		public static final long ALLOW_NOT_VALID = 1L << 47;                   // PDA判断是否允许无效的LPN
		public static final long LPN_LOCK_TYPE_IS_LIGHT_SHELVES_OR_NOT_LOCK = 1L << 48; //允许指定库位或者非锁定
		public static final long NOT_RMA = 1L << 49;                           // LPN非RMA
		public static final long LPN_LOCK_TYPE_IS_WAVE_PICK = 1L << 50;    // LPN锁定类型为波次拣料
		/**
		 * CHECK_USER_MTRL_POWER is a long at bit 51 here (2251799813685248) and a BigInteger at
		 * 2^66 in BsMtrl.
		 */
		public static final long CHECK_USER_MTRL_POWER = 1l << 51;            //检查物料类别权限


	}		
	
    /**
     * BsDevMd uses bits 9 and 10; IS_VM_DEV_IS_FALSE is bit 9 here and bit 14 in BsDev.
     */
    public static class BsDevMd extends ParamCheckType{
		public static final long IS_VM_DEV_IS_FALSE = 1L << 9;             // 是否外包设备型号为否
    	public static final long NEED_ADJUST_IS_TRUE = 1L << 10;           // 该设备型号是否需调试和记录调试记录      	
	}	
	
    /**
     * BsDev uses bits 9 through 31, assigns nothing to bits 32 and 33, then continues from 34 to
     * 60. That leaves bits 61 and 62 as the only long bits below the sign bit not taken here.
     */
    public static class BsDev extends ParamCheckType {
        public static final long DEV_STAT_NOT_SCRAP = 1L << 9;
        public static final long DEV_STAT_NOT_CORRECT = 1L << 10;
        public static final long DMD_TYPE_IS_AGV = 1L << 11;
        public static final long DEV_CAN_UK = 1L << 12;
        public static final long DEV_STAT_IS_LAY_IDLE_BAD  = 1L << 13;// 查找状态isLay(闲置)isbad(不良)
        public static final long IS_VM_DEV_IS_FALSE = 1L << 14;                  // 是否外包设备
        /**
         * DEV_IS_IN_MO_MTRLLOC (bit 15), DEV_IS_IN_MO_GRP_MTRLLOC (bit 24), the two MGTYPE
         * variants (bits 37 and 38) and WMS_MO_MP_DEV_IS_IN_MO_MTRLLOC (bit 40) are five separate
         * bits.
         */
        public static final long DEV_IS_IN_MO_MTRLLOC = 1L << 15;        // SMT上料，设备是否在SMT工单物料储位里面
        public static final long IS_SUB_CODE_IN_DEV = 1L << 16;          // 业务处理时业务参数中是否存在依赖组件中的代码
        public static final long SMT_DELIVERY_CHECK_DEV = 1L << 17;      // SMT备料校验设备
        public static final long SMT_IS_NEED_BIND_Y = 1l << 18;                   // SMT设备是否需要绑定
        public static final long SMT_TRAY_FEEDING_CHECK_DEV = 1L << 19; // SMT拖盘上料设备校验
        public static final long DEV_USE_PL = 1L << 20; // 使用生产计划的设备
        public static final long BS_SWH_ROADWAY_DEV_DMD_TYPE = 1L << 21; // 是否接驳位为设备
        public static final long SMT_HANDPUT_FEEDING_CHECK_DEV = 1L << 22; // SMT手工贴装上料设备校验
        public static final long SMT_NPMO_FEEDING_CHECK_DEV = 1L << 23; // SMT NPMO上料设备校验
        public static final long DEV_IS_IN_MO_GRP_MTRLLOC = 1L << 24;        // SMT上料，设备是否在工单插碎单物料储位里面
        /**
         * DEV_PL_IS_EQ is bit 25 (33554432), separate from DEV_USE_PL at bit 20 and
         * DEV_EXISTS_BS_PL_DEV at bit 31.
         */
        public static final long DEV_PL_IS_EQ = 1L << 25;                         // 生产计划相等
        public static final long SMT_MTRLLOC_IPQC_CHECK_DEV = 1L << 26; // SMT无PL的工单，停机看板校验设备
        public static final long IS_PGM_VALIDATE = 1L << 27;                // SMT 程式校验
        public static final long SMT_FEEDER_BIND_CHECK_DEV = 1L << 28;               // SMTFeeder绑定设备校验
        public static final long DEV_MD_INCL_LOC_IS_Y = 1l << 29;   // 设备型号是否要求包含目盖
        public static final long SMT_MO_GRP_FEEDER_BIND_CHECK_DEV = 1L << 30; // 小NT带目盖，Feeder绑定设备校验
        public static final long DEV_EXISTS_BS_PL_DEV = 1l << 31;    //存在生产计划设备表

		/**
		 * TRAN_MTRL_QD is 1L << 34 = 17179869184 in BsDev, 1l << 38 in BsWp and the BigInteger
		 * 2^69 in BsMo: three groups, three values.
		 */
		public static final long TRAN_MTRL_QD = 1L << 34;                 // 获取设备明细数据    
		public static final long SMT_WHOLE_LPN_BORROW = 1L << 35;    // LPN领料整盘借用   		
		public static final long DEV_FIRSTFEEDING_NOT_FINISH = 1L << 36;   //设备首次上料未完成
		public static final long DEV_IS_IN_MO_MTRLLOC_EXIST_MGTYPE_LPN = 1L << 37; // SMT上料，设备是否在工单物料储位拖盘
		public static final long DEV_IS_IN_MO_MTRLLOC_EXIST_MGTYPE_NOT_LPN = 1L << 38; // SMT上料，设备是否在工单物料储位拖盘	
		public static final long DEV_EXISTS_SMT_DEV_TF_PRODUCE = 1L << 39; // 是否存在SMT看板设备且看板时间等于开工测试时间
		public static final long WMS_MO_MP_DEV_IS_IN_MO_MTRLLOC = 1L << 40;        // SMT上料，设备是否在SMT工单物料储位里面

		/**
		 * WC_CODE_AND_PARAM_IS_SAME is bit 41 and WU_CODE_AND_PARAM_IS_SAME is bit 42 here, while
		 * BsHeatCode puts WC_CODE_AND_PARAM_IS_SAME at bit 10.
		 */
		public static final long WC_CODE_AND_PARAM_IS_SAME = 1L << 41;
		public static final long WU_CODE_AND_PARAM_IS_SAME = 1L << 42;
		/**
		 * DEV_DMD_TYPE_IS_HEAT is bit 43 here, bit 9 in BsHeatCode and bit 12 in BsDevMas.
		 */
		public static final long DEV_DMD_TYPE_IS_HEAT = 1L << 43;                  // 设备类型是否热塑
  		public static final long DEV_IS_EXISTS_MTRLLOC_MO_WP = 1L << 44;
  		public static final long DEV_IS_EXISTS_MO_MTRL_ID = 1L << 45;
  		public static final long DEV_CHK_HOUR_GT_ZERO = 1L << 46;                 // 设备点检时长大于零
  		
  		public static final long DEV_IS_MO_PROG_WP = 1L << 47;  //  检查终端生产线工站与参数是否一致
  		public static final long DEV_IS_EXISTS_BS_DEV_WP = 1L << 48; // 检查设备工序是否存在
  		public static final long LPN_LOC_EXISTS_DEV = 1L << 49;         // LPN LOC与dev匹配 
  		public static final long DMD_CODE_IS_EQ = 1L << 50;      
        public static final long STORE_CODE_IS_EQ = 1L << 51;                
        public static final long STORELOC_CODE_IS_EQ = 1L << 52;  


        /**
         * DEV_NOT_EXISTS_PCB_DEV_GROUP_DT (bit 53) and DEV_IN_PCB_DEV_GROUP_DT (bit 55) are
         * independent bits, as are DEV_IN_PCB_COMPONENT_TYPE (bit 54) and
         * DEV_EXIST_IN_PCB_COMPONENT_TYPE (bit 59).
         */
        public static final long DEV_NOT_EXISTS_PCB_DEV_GROUP_DT = 1L << 53;       //PCB设备组明细不存在

        public static final long DEV_IN_PCB_COMPONENT_TYPE = 1L << 54;             //组装类型是wave焊接，不做功能
        public static final long DEV_IN_PCB_DEV_GROUP_DT = 1L << 55;               //PCB设备在设备组明细中

        public static final long DEV_IN_BS_PL = 1L << 56;                          //设备在生产计划表中
        public static final long DMD_TYPE_IS_PLS = 1L << 57;                 //设备型号类型

        /**
         * CLAMP_FORCE_IN_RANGE is 1L << 58 = 288230376151711744.
         */
        public static final long CLAMP_FORCE_IN_RANGE = 1L << 58;// 模厚是否在模具机台信息中合法模厚范围，
        public static final long DEV_EXIST_IN_PCB_COMPONENT_TYPE = 1L << 59;       //组装类型是SMT，不做功能

		/**
		 * This is the highest BsDev bit: 1L << 60 = 1152921504606846976. DEV_IS_MO_PROG_WP at bit
		 * 47 is a different bit.
		 */
		public static final long DEV_IS_MO_PROG_WP2 = 1L << 60;  //  MES_WO编号

    }

	/**
	 * BsHeatCode uses bits 9 to 13; all five together are 15872.
	 */
	public static class BsHeatCode extends ParamCheckType {
		public static final long DEV_DMD_TYPE_IS_HEAT = 1L << 9;      // 设备类型是否热塑
  		public static final long WC_CODE_AND_PARAM_IS_SAME = 1L << 10;  // 业务类型与当前方法参数一致
  		public static final long WU_CODE_IS_EXISTS = 1L << 11;        // 生产计划是否存在
  		public static final long EXISTS_HEAT_INFO = 1L << 12;         // 存在热塑业务信息
  		public static final long NOT_EXISTS_UPRACK_INFO = 1L << 13;   // 不存在上架信息
	}
	
    /**
     * BsAgvMd uses bits 9, 10, 12, 13 and 14, with nothing at 11. The RCS pair (512 and 1024) and
     * the three AGV-type flags (4096, 8192 and 16384) are each separate bits.
     */
    public static class BsAgvMd extends ParamCheckType{
    	public static final long RCS_TYPE_IS_HIK = 1L << 9;                      // RCS类型是否海康
    	public static final long RCS_TYPE_IS_LD = 1L << 10;                      // RCS类型是否曼恩斯特
    	public static final long AGV_TYPE_IS_LURK = 1L << 12;                    // AGV类型是否安全位潜伏类
    	public static final long AGV_TYPE_IS_CTU = 1L << 13;                     // AGV类型是否CTU
    	public static final long AGV_TYPE_IS_FORK = 1L << 14;                    // AGV类型是否叉车
    }
    
    /**
     * BsAgvArea here and BsAgvMap below each define CONDITION_WITH_RCS as bit 9 (512).
     */
    public static class BsAgvArea extends ParamCheckType{
    	public static final long CONDITION_WITH_RCS = 1L << 9;                      // RCS代码
    }
     
    public static class BsAgvMap extends ParamCheckType{
    	public static final long CONDITION_WITH_RCS = 1L << 9;                      // RCS代码
    }
    
    /**
     * BsAgvPoint puts CONDITION_WITH_RCS at bit 10 (1024), with bit 9 taken by CONDITION_WITH_ORG.
     * A BsAgvArea mask of 512 read against BsAgvPoint would therefore mean the organisation check.
     */
    public static class BsAgvPoint extends ParamCheckType{
    	public static final long CONDITION_WITH_ORG = 1L << 9;                      // 组织架构代码
    	public static final long CONDITION_WITH_RCS = 1L << 10;                     // RCS代码
    	public static final long CANNOT_EQUAL_AGV_POINT_CODE = 1L << 11;                     // 去重
    }
    
    /**
     * BsAgvRcsTask uses bits 9 to 11.
     */
    public static class BsAgvRcsTask extends ParamCheckType{
    	public static final long CHECK_SITE_POINT_CODE = 1L << 9;                      // 校验RCS任务点位
    	public static final long CHECK_SITE_AREA_CODE = 1L << 10;                      // 调度全局参数校验指定任务中是否有指定的区域
    	public static final long CHECK_LIFT_CODE = 1L << 11;   				    // 校验指定点位是否存在电梯(电梯终点)
    }
    
    
    
    /**
     * BsLpnReg uses bits 9 to 15. LPN_TYPE_IS_SEQ is bit 10 and LPN_TYPE_IS_PACK is bit 11 here,
     * but they are bits 12 and 13 in BsLpnStock.
     */
    public static class BsLpnReg extends ParamCheckType{
    	public static final long CONDITION_WITH_ORG = 1L << 9;                      // 组织架构代码
    	public static final long LPN_TYPE_IS_SEQ = 1L << 10;                        // LPN类型是否是序列
    	public static final long LPN_TYPE_IS_PACK = 1L << 11;                       // LPN类型是否是箱码
    	public static final long LPN_USE_TYPE_IS_PUTAWAY = 1L << 12;               // LPN使用场景是否是上架
    	public static final long LPN_USE_TYPE_IS_AGVTRUCK = 1L << 13;         // LPN使用场景是否是AGV推车
    	/**
    	 * LPN_LOC_STAT_IS_IN_STOCK (16384) and LPN_LOC_STAT_IS_OUT_STOCK (32768) equal
    	 * BsLpnStock's LOC_STAT_IS_IN and LOC_STAT_IS_OUT in value (bits 14 and 15), though the
    	 * names differ.
    	 */
    	public static final long LPN_LOC_STAT_IS_IN_STOCK = 1L << 14;              // LPN库位状态是否是在库
    	public static final long LPN_LOC_STAT_IS_OUT_STOCK = 1L << 15;             // LPN库位状态是否是出库
    }
    
    /**
     * BsLbType uses bits 9 to 14. The four LBTYPE_IS_BS_MO_LB_STDACC variants take bits 11 to 14
     * and are distinct requests.
     */
    public static class BsLbType extends ParamCheckType{
    	public static final long LB_CRT_TYPE_IS_NUM_POOL_DISTRIBUTE = 1L << 9;                   // 编号类型是否是编号池
        public static final long INIT_TF_LBTYPE_CHECK = 1L << 10;                                 // 标签代码是否是应该换掉的初始标签代码 	 
  		public static final long LBTYPE_IS_BS_MO_LB_STDACC =  1L << 11;
  		
  	    public static final long LBTYPE_IS_BS_MO_LB_STDACC_WP = 1L << 12;
  	  	
  	    public static final long LBTYPE_IS_BS_MO_LB_STDACC_SUB = 1L << 13;
  	    
  	    public static final long LBTYPE_IS_BS_MO_LB_STDACC_LBRULE = 1L << 14;

    }
    
    /**
     * BsSwhDmd holds one flag, at bit 9 (512).
     */
    public static class BsSwhDmd extends ParamCheckType{
    	public static final long LIGHT_SHELF = 1L << 9;                   	     // 现有设备功能维护
    }
    
    /**
     * BsSwhColour uses bits 9 to 11; COLOUR_NOT_USE (1024) and COLOUR_ON_LINE (2048) are separate
     * bits.
     */
    public static class BsSwhColour extends ParamCheckType{
    	public static final long SWH_DMD_CODE_EQ = 1L << 9;                   	 // 硬件接口配置
  		public static final long COLOUR_NOT_USE = 1L << 10;                   	 // 颜色非使用中
  		public static final long COLOUR_ON_LINE = 1L << 11;         // 颜色在线使用
	}
	
	/**
	 * BsSwhRoadway uses bits 9 and 10, which together make 1536.
	 */
	public static class BsSwhRoadway extends ParamCheckType{
    	public static final long EXIST_SWH_ROADWAY_CODE = 1L << 9;      	     // 硬件接口通道
  		public static final long CHECK_STORE_CODE = 1L << 10;         // 校验库房代码
	} 
    
    /**
     * BsTp fills bits 9 through 26 with no gap; its top flag is 1L << 26 = 67108864.
     */
    public static class BsTp extends ParamCheckType{
		public static final long TP_WPPARM_PHASE = 1L << 9;             // 检查bs_tpwpparm和bs_tp阶段是否相同
		/**
		 * TP_WPPARM_FIXTP is bit 10 here and bit 9 in BsTpMas, so the same name has a different
		 * value in each group.
		 */
		public static final long TP_WPPARM_FIXTP = 1L << 10;            // 值更改时bs_mo已置bom版本和ERP版本的BS_TPWPPARM固定工艺
		public static final long TP_OR_PROD_PHASE = 1L << 11;           // 生产阶段与常规工艺阶段是否相同
		public static final long BS_WPMTOOL_TP_CODE = 1L << 12;         // 常规工艺是否在治具表中
		public static final long REWORK_TP_CODE = 1L << 13;             // 是否重工工艺
		/**
		 * TP_IS_TF, TP_IS_BAT_QC, TP_IS_NGDEAL_REWORK and TP_IS_RND (bits 14 to 17) are separate
		 * bits, so a mask of 16384 + 32768 = 49152 requests only the first two.
		 */
		public static final long TP_IS_TF = 1L << 14;                   // 是否常规工艺
		public static final long TP_IS_BAT_QC = 1L << 15;               // 是否批QC工艺
		public static final long TP_IS_NGDEAL_REWORK = 1L << 16;        // 是否不良处置返工工序
		public static final long TP_IS_RND  = 1L << 17;                 // 是否RND工艺
		public static final long MAS_RP_CF_PHASE = 1L << 18;            // 终端返工确认阶段
		public static final long TP_NOT_CONTAIN_OUT = 1L << 19;         // 工艺是否不包含外协工序
		public static final long TP_NOT_CONTAIN_QC = 1L << 20;          // 工艺是否不包含产前工序
		public static final long BS_WPPARM_TP = 1L << 21;               // 检查当前工艺预设工序参数
		public static final long PHASE_IS_NOT_EQ = 1L << 22;            // 两个阶段是否相等
		public static final long TP_IS_PROD_NOT = 1L << 23;             // 当前工艺是否没有产品
        public static final long PCB_PROD_MI_TP_CODE = 1L << 24;        // PCB产品中间工序是否配有常规工艺
        public static final long PHASE_TYPE_IS_MAS = 1L << 25;          // 阶段类型是否终端
        public static final long CAL_RES_IS_WU = 1L << 26;               //工站，仅允许产能来源于生产计划的工序使用
    }
    
    /**
     * BsTpwpWp uses bits 9, 10, 12, 13 and 14, with nothing at 11. Its NOT_IS_BAT_QC is bit 12, as
     * in BsWpMas, while BsWp puts that name at bit 17.
     */
    public static class BsTpwpWp extends ParamCheckType{
		public static final long NOT_IS_NGDEAL_WP = 1L << 9;        // 工序是否非不良处置工序
		public static final long CLCT_WP = 1L << 10;                // 是否调查工序
		public static final long NOT_IS_BAT_QC = 1L << 12;          // 是否非批量小QC
		public static final long NOT_IS_TF_LB = 1L << 13;           // 工站非投产标签
	    /**
	     * TPWP_WP_WORK_TYPE_IS_SELF is a long at bit 14 here and the BigInteger 2^73 in BsWp.
	     */
	    public static final long TPWP_WP_WORK_TYPE_IS_SELF = 1L << 14;           //工序是否有独立效率
    }
    
    /**
     * BsWp uses bits 9 and 10, nothing at 11, then every bit from 12 to 62. After that it
     * continues with BigInteger flags from 2^64 to 2^89.
     */
    public static class BsWp extends ParamCheckType{
		public static final long PHASE_CODE_IS_EQUAL = 1L << 9;         // 阶段是否等于参数
		public static final long WP_NOT_NGDEAL_WP = 1L << 10;           // 工序是否非不良处置工序
		public static final long WP_NOT_ONESELF = 1L << 12;             // 当前工序是否为非自值
		/**
		 * NOT_CLCT_WP (bit 13) and CLCT_WP (bit 15) are separate bits, as are WP_IS_TF_LB (bit
		 * 14), IS_TF_LB (bit 22) and NOT_IS_TF_LB (bit 23).
		 */
		public static final long NOT_CLCT_WP = 1L << 13;                // 是否非调查工序
		public static final long WP_IS_TF_LB = 1L << 14;                // 是否投产标签
		public static final long CLCT_WP = 1L << 15;                    // 是否调查工序
		public static final long NOT_IS_NGDEAL_WP = 1L << 16;           // 是否非不良处置工序
		public static final long NOT_IS_BAT_QC = 1L << 17;              // 是否非批量小QC
		public static final long NOT_LBWP_DPART_TYPE = 1L << 18;        // map_搬运点位类型非标签占用
		public static final long PHASE_TYPE_IS_SMT = 1L << 19;          // 阶段类型是否SMT
		public static final long BS_WPMTOOL_WP_CODE = 1L << 20;        // 查询工单阶段是否在治具表中
	    public static final long WP_CODE_IN_MO_TP = 1L << 21;        // 查询主工单工序在工单工艺中
	  	public static final long IS_TF_LB = 1L << 22;        // 是否投产标签
		public static final long NOT_IS_TF_LB = 1L << 23;           // 工站非投产标签
		public static final long WP_CODE_IN_MO_MTRLLOC = 1L << 24;  // 工序代码是否是工单物料的使用工序.
		public static final long WP_CODE_IN_MO_PROG_WP = 1L << 25;  // 工序代码是否是工单与工序关系表的使用工序
	    /**
	     * WP_CODE_IN_BS_TPWP is 1l << 26 = 67108864; the lowercase and uppercase suffixes give the
	     * same long.
	     */
	    public static final long WP_CODE_IN_BS_TPWP = 1l << 26;     // 工序是否在工艺表里
  	    public static final long WP_CODE_IN_MO_GRP_MTRLLOC = 1l << 27; // 工序代码是否是插碎单物料的使用工序.
  	    public static final long WP_CODE_IN_MO_GRP_PROG_WP    = 1l << 28; // 工序代码是否是插碎单与工序关系表的使用工序    
  	    public static final long IS_TP_WP_WU = 1l << 29; // 是否终端投产工序(判断是否是工单调查)
  	    public static final long WP_CODE_IN_MO_TPWP = 1l << 30;  // 工序代码是否是工单工序表的工序
  	    public static final long WP_IS_TPWP_IS_TF_LB = 1l << 31;            // 是否工序工艺表投产标签
  	    /**
  	     * WP_IS_TPWP_IS_TF_LB (bit 31, 2147483648) and WP_IS_TPWP_NOTNULL_NEW_LBTYPE (bit 32,
  	     * 4294967296) are two different bits despite their matching descriptions.
  	     */
  	    public static final long WP_IS_TPWP_NOTNULL_NEW_LBTYPE = 1l << 32;  // 是否工序工艺表投产标签
  	    public static final long WP_IS_LB_STDACC = 1l << 33;            // 是否存在投产计件
  	    public static final long WP_IS_LB_STDACC_ONE_REDATA = 1l << 34; // 投产计件是否只有一条数据
  	    
  	    public static final long WP_IS_HEAT_WP = 1l << 35; // 是否热塑工序
  	    public static final long REVOKE_WP_CODE_LT = 1l << 36; // 转出工序是否晚于转入工序
  	    public static final long WP_IS_MO_TPWP = 1l << 37; // 是否有该工序的工艺
  	    public static final long TRAN_MTRL_QD = 1l << 38;
  	    public static final long WP_CODE_EXISTS_BS_MO_TPWP = 1l << 39; // 工序是否存在于工单工序表
  	    public static final long WP_CODE_EXISTS_BS_MO_MTRLLOC = 1l << 40;          
  	    public static final long WP_MAIN_EXISTS_BS_MO_MTRLLOC = 1l << 41;         
  	    
  	    /**
  	     * GET_MO_WP_DPART, GET_MO_WP_BAT_EXEC, GET_MO_WP_TF_DATAS, REVOKE_MO_WP_GET_LBS,
  	     * GET_MO_WP_LB_STDQTY and the GET_ACC_MO_WP flags are longs here (bits 42 to 52). The same
  	     * names are BigInteger flags in BsMo.
  	     */
  	    public static final long GET_MO_WP_DPART = 1l << 42;       
  	    public static final long GET_MO_WP_BAT_EXEC = 1l << 43;     
  	    public static final long GET_MO_WP_TF_DATAS = 1l << 44;   // 获取生产计划工序.上层工序自动生成         
  	    public static final long NGDEAL_WP_RETURN = 1l << 45;   
  	    public static final long REVOKE_MO_WP_GET_LBS = 1l << 46;         
  	    public static final long GET_MO_WP_LB_STDQTY = 1l << 47;    //计件归集     
  	    public static final long GET_ACC_MO_WP_OLBRULE = 1l << 48;
  	    public static final long IS_BAT_QC = 1l << 49;
  	    public static final long GET_ACC_MO_WP_LBRULE = 1l << 50;
  	    public static final long WP_IS_NOT_HEAT_WP = 1l << 51; // 是否非热塑工序
  	    public static final long GET_ACC_MO_WP_BINDACC = 1l << 52; 
  	    public static final long WP_HAVE_BAD = 1l << 53;         
        public static final long MO_WP_EXISTS_MN_POST =  1l << 54; 
        public static final long MES_WP_RPTWORK = 1l << 55;   //  检查工单增量/报工是否存在男仓-卷取，波峰-印刷贴片
        public static final long MO_WP_EXISTS_BS_MO_MN_MTOOL = 1l << 56;   //  工单工序是否存在于工单模刀具表
        public static final long MO_WP_MN_MTOOL_IS_NOT_COMP = 1l << 57;   //  工单工序模刀具是否未完成
        public static final long WP_CODE_IN_MAS_RCV_MTRL = 1l << 58;       
        public static final long WP_WORK_TYPE_IS_SELF = 1l << 59;       
        public static final long WP_PSTLD_STAT_IS_NOT_OR_PART = 1l << 60;       
        public static final long PHASE_TYPE_IS_MAS = 1l << 61;   //  阶段类型是否终端
        /**
         * This is the top long bit in BsWp, 1L << 62. AUTO_LD_IS_NOT also appears in BsMtrl, where
         * it is the BigInteger 2^64.
         */
        public static final long AUTO_LD_IS_NOT = 1l << 62;               // 是否免管领料

	    /**
	     * These use the same encoding as the BsMo BigInteger flags: a 1 with sixteen zeros after
	     * it is 2^64. Writing final static instead of static final does not change what the
	     * modifiers mean.
	     */
	    public final static BigInteger  WP_IS_TP =CoreUtils.toBigInteger("0x000000000000000000000000000000010000000000000000");             
	    /**
	     * AUTO_MP_IS_NOT is 2^65, the next bit after WP_IS_TP.
	     */
	    public final static BigInteger  AUTO_MP_IS_NOT =CoreUtils.toBigInteger("0x000000000000000000000000000000020000000000000000");      // 是否免管完工
	    
	    public final static BigInteger  GET_WP_KIND =CoreUtils.toBigInteger("0x000000000000000000000000000000040000000000000000");
	    
	    public final static BigInteger  IS_MAS_HEAT_MO_WP =CoreUtils.toBigInteger("0x000000000000000000000000000000080000000000000000");
	    
	    public final static BigInteger  WP_IS_STDACC =CoreUtils.toBigInteger("0x000000000000000000000000000000100000000000000000");
	    
	    
	    public final static BigInteger  WP_IS_STDACC_GETDATA =CoreUtils.toBigInteger("0x000000000000000000000000000000200000000000000000");
	    public final static BigInteger  WP_IS_STDACC_GET_BIND_TYPE =CoreUtils.toBigInteger("0x000000000000000000000000000000400000000000000000");
	    
  	    /**
  	     * GET_WU_DEV_BY_MO is 8 × 16^17 = 2^71 here and a long at bit 17 in BsWpMas.
  	     */
  	    public final static BigInteger  GET_WU_DEV_BY_MO =CoreUtils.toBigInteger("0x000000000000000000000000000000800000000000000000");
  	    
  	    /**
  	     * NEXT_IS_BAT_QC_IS_N is 2^72 here and a long at bit 18 in BsMoTpwpMas.
  	     */
  	    public final static BigInteger  NEXT_IS_BAT_QC_IS_N =CoreUtils.toBigInteger("0x000000000000000000000000000001000000000000000000");
  	    public final static BigInteger  TPWP_WP_WORK_TYPE_IS_SELF =CoreUtils.toBigInteger("0x000000000000000000000000000002000000000000000000");
  	    public final static BigInteger  MAS_INVOKE_LESS_CUR_WP =CoreUtils.toBigInteger("0x000000000000000000000000000004000000000000000000");
  	    
  	    public final static BigInteger  EXISTS_WP_NG_ITEM =CoreUtils.toBigInteger("0x000000000000000000000000000008000000000000000000");
  	    
  	    public final static BigInteger  TPWP_IS_RETEST_N =CoreUtils.toBigInteger("0x000000000000000000000000000010000000000000000000");
  	    
  	  /**
  	   * GET_MO_WP_DTSRC_DPART is 2^77 here and 2^106 in BsMo; both are BigInteger flags, but at
  	   * different positions.
  	   */
  	  public final static BigInteger  GET_MO_WP_DTSRC_DPART =CoreUtils.toBigInteger("0x000000000000000000000000000020000000000000000000");

  	 // 判断LPN LOC是否存在工序
  	public final static BigInteger  LPN_LOC_EXISTS_WP =CoreUtils.toBigInteger("0x000000000000000000000000000040000000000000000000");
  	
  	/**
  	 * PHASE_TYPE_IS_PCB is 2^79 here but a long at bit 31 in BsPl.
  	 */
  	public final static BigInteger  PHASE_TYPE_IS_PCB =CoreUtils.toBigInteger("0x000000000000000000000000000080000000000000000000");
  	
  	public final static BigInteger  NOT_EXISTS_PCB_WS_DT =CoreUtils.toBigInteger("0x000000000000000000000000000100000000000000000000");
  	
  	public final static BigInteger  NOT_EXISTS_PCB_WP_FACTOR =CoreUtils.toBigInteger("0x000000000000000000000000000200000000000000000000");
  	
  	/**
  	 * PROD_IN_BS_TPWP is 4 × 16^20 = 2^82.
  	 */
  	public final static BigInteger  PROD_IN_BS_TPWP =CoreUtils.toBigInteger("0x000000000000000000000000000400000000000000000000");   //产品是否存在于工艺
  	
  	public final static BigInteger  GET_COMPONENT_TYPE =CoreUtils.toBigInteger("0x000000000000000000000000000800000000000000000000"); 
  	
  	public final static BigInteger  EXISTS_BS_TPWP =CoreUtils.toBigInteger("0x000000000000000000000000001000000000000000000000");   //阶段是否存在于工艺中
  	
  	public final static BigInteger  EQUAL_PHASE_CODE =CoreUtils.toBigInteger("0x000000000000000000000000002000000000000000000000");  //阶段是否相同
  	
  	public final static BigInteger  GET_PS_AND_GOP =CoreUtils.toBigInteger("0x000000000000000000000000004000000000000000000000");

  		// MES，MTLD有效类型
    public final static BigInteger  MTLD_STAT_IS_NOT_OR_PART =CoreUtils.toBigInteger("0x000000000000000000000000008000000000000000000000");

  		// MES，LD有效类型
    public final static BigInteger  LD_STAT_IS_NOT_OR_PART =CoreUtils.toBigInteger("0x000000000000000000000000010000000000000000000000");

    /**
     * This is the highest BsWp flag: digit 2 with twenty-two zeros after it, 2 × 16^22 = 2^89.
     */
    public final static BigInteger  EMP_POST_DEFAULT_BY_ONE =CoreUtils.toBigInteger("0x000000000000000000000000020000000000000000000000");
    }
    
	/**
	 * BsMtrl has long flags from bit 9 to bit 62, with no flag at bits 12, 36, 40, 47 or 52, and
	 * then BigInteger flags from 2^64 to 2^75.
	 */
	public static class BsMtrl extends ParamCheckType{
		public static final long MTRL_IS_USE_SKU = 1L << 9;                         // 物料是否使用SKU
		public static final long MTRL_PTYPE_IS_PRODUCT_SELF_PRODUCT = 1L << 10;     // 产品类型是否成品半成品
		public static final long MTRL_IS_LED = 1L << 11;                             // 产品是否LED
		public static final long MG_TYPE_IS_LPN = 1l << 13;                          // MG_TYPE_IS_LPN
		public static final long MG_TYPE_IS_PART_NO = 1l << 14;                      // MG_TYPE_IS_PART_NO
		public static final long MG_TYPE_IS_LOTNO = 1l << 15;                        // MG_TYPE_IS_LOTNO
		/**
		 * IS_USE_SKU (bit 16) and NOT_USE_SKU (bit 17) are separate bits, and both differ from
		 * MTRL_IS_USE_SKU at bit 9; setting bit 9 does not also set bit 16.
		 */
		public static final long IS_USE_SKU = 1L << 16;                              // 物料使用SKU
		public static final long NOT_USE_SKU = 1L << 17;                             // 物料非使用SKU
		public static final long MTRL_SCFM_IS_EMPTY_IS_SCFM_IS_QC_SCFM = 1L << 18;   // 物料是否需状态是非空非Y非QY非N
		public static final long MG_TYPE_NOT_LPN = 1l << 19;                         // MG_TYPE_IS_NOT_LPN
  	    public static final long MTRL_IS_MSD = 1l << 20;                             // 物料是否为湿敏MSD
		/**
		 * IS_SRC_BONDED, IS_BONDED and NOT_BONDED occupy bits 21 to 23 here, whereas BsStore uses
		 * bits 20 and 19 for its IS_BONDED and NOT_BONDED.
		 */
		public static final long IS_SRC_BONDED = 1L << 21;                           // 父阶段是否保税
		public static final long IS_BONDED = 1L << 22;                               // 物料型号是否保税
		public static final long NOT_BONDED = 1L << 23;                              // 物料型号是否非保税
		public static final long MTRL_SPCL_MUST_BE_SP_OR_GLUE = 1L << 24;            // 物料型号变异是否非指数非固定指数
		public static final long NOT_EQUAL_VALUE = 1L << 25;                         // 输入值不等与值,该值在MES参数中
	    public static final long GET_GOOD_STOCK_QTY = 1L << 26;                      // 获得物料型号良品库存数量
	    public static final long GET_BAD_STOCK_QTY = 1L << 27;                       // 获得物料型号不良品库存数量
	    public static final long GET_ALL_STOCK_QTY = 1L << 28;                       // 获得物料型号全部库存数量
        public static final long CHECK_MTRL_SKU_INFO_BY_WMS_MN = 1L << 29;          // SKU物料信息是否需根据WMS退料单修改
	    public static final long CHECK_MTRL_SKU_INFO_BY_BS_MO_INCLUDE_POS = 1L << 30; // SKU物料信息是否需根据带目盖工单修改
	    public static final long CHECK_MTRL_SKU_INFO_BY_BS_MO_NOT_INCLUDE_POS = 1l << 31; // SKU物料信息是否需根据不带目盖工单修改

		/**
		 * GET_WMS_BS_MTRL_IS_BONDED is 1L << 32 = 4294967296.
		 */
		public static final long GET_WMS_BS_MTRL_IS_BONDED = 1L << 32;               // 获取WMS同步的保税值
		public static final long MTRL_MUST_IN_BS_MO_MTRLLOC = 1L << 33; // 物料是否存在于base manage MES工单物料储位
		public static final long MTRL_MUST_IN_BS_MN_MTRL = 1L << 34; // 物料是否存在于BS_MN_MTRL
	    public static final long GET_WMS_BS_MTRL_ENABLE_QQC = 1L << 35;              // 获取物料型号WMS同步的是否启用QQC
		/**
		 * MTRL_NOT_EQ_PROD is bit 37, just past the empty bit 36. ViBsProd's PROD_NOT_EQ_MTRL is
		 * bit 18 of another group, so the two cannot stand in for each other.
		 */
		public static final long MTRL_NOT_EQ_PROD = 1L << 37;                        // 固定物料自己不能包含自己；父阶段和主阶段不能选择同一个
		public static final long MTRL_NOT_EQ_REPLMTRL = 1L << 38;                      //产品型号不能等于替代物料型号
		public static final long REPLMTRL_NOT_EQ_PROD = 1L << 39;        //替代物料不能等于产品型号
		public static final long MTRL_IN_BO_MTRLLOC_NOT_MAIN = 1l << 41;                      //物料型号是否不在备工单里面
		public static final long MAIN_NOT_EXISTS_MTRLLOC = 1l << 42;                      //主料是否不在备料工单里面
		public static final long MTRL_NOT_EXISTS_COMPLEX_MTRLHD = 1l << 43;   //物料不存在于复合物料表BS_MTRL_COMPLEX_HD
  	    public static final long MTRL_EXISTS_BOM_MTRL = 1l << 44;
  	    public static final long MTRL_SUIT_BAT_POINT_ADJUST = 1l << 45;
  	    public static final long MTRL_NOT_EQ_MAIN_CODE = 1l << 46;   
  	    
  	    /**
  	     * REPLMTRL_NOT_REPEAT takes bit 48, with nothing at bit 47.
  	     */
  	    public static final long REPLMTRL_NOT_REPEAT = 1l << 48;   
  	    public static final long MTRL_REPL_NOT_MUTUAL = 1l << 49;  
  	    public static final long WMS_AUX_BS_MTRL = 1l << 50;  
  	    
  	    public static final long MTRL_DOMAIN_TYPE_MAS = 1l << 51;     // 物料是否为终端
  	    /**
  	     * MTRL_MUST_IN_BSMOMTRLLOC_SMT is bit 53, after the empty bit 52, and is not the same flag
  	     * as MTRL_MUST_IN_BS_MO_MTRLLOC at bit 33.
  	     */
  	    public static final long MTRL_MUST_IN_BSMOMTRLLOC_SMT = 1l << 53; // SMT物料是否存在于工单物料储位


  	    public static final long REPLMTRL_SPCL_EQ_MAIN_SPCL = 1l << 54;
  	    public static final long WP_MTRL_NOT_EXISTS_MTRLLOC = 1l << 55;
  	    public static final long EXISTS_MTRL_IN_BS_MO_MTRLLOC = 1l << 56;         
  	    public static final long WP_MTRL_EXISTS_MTRLLOC = 1l << 57;   
  	    
  	    public static final long MAS_GET_MTRL_STORE_QTYS = 1l << 58;
  	    
  	    public static final long MTRL_IN_MAS_MTRLLOC = 1l << 59;     // 尚良产品是否在库存表里
  	    public static final long GET_MTRL_DEFAULT_STORELOC = 1l << 60;      // 根据物料,配货区,获取配货区默认仓位
  	    public static final long MTRL_SPCL_NOT_EXISTS_MTRLLOC = 1l << 61;      // 指数是否不在储位中
  	    
  	    /**
  	     * This is the top long bit in BsMtrl, 1L << 62 = 4611686018427387904; the flags that
  	     * follow are BigInteger values.
  	     */
  	    public static final long NOT_ALLOW_COMPLEX_MTRL_CODE = 1l << 62;  // 不允许复合物料

  	    
  	    /**
  	     * AUTO_LD_IS_NOT is 2^64 here but a long at bit 62 in BsWp, so both the type and the value
  	     * depend on the group.
  	     */
  	    public final static BigInteger  AUTO_LD_IS_NOT =CoreUtils.toBigInteger("0x000000000000000000000000000000010000000000000000");
  	    public final static BigInteger  IS_NOT_EXIT_QC_MTRL =CoreUtils.toBigInteger("0x000000000000000000000000000000020000000000000000");  // 小QC物料是否不存在
  	    /**
  	     * CHECK_USER_MTRL_POWER is 4 × 16^16 = 2^66, compared with the long bit 51 of the same
  	     * name in BsLpnStock.
  	     */
  	    public final static BigInteger  CHECK_USER_MTRL_POWER =CoreUtils.toBigInteger("0x000000000000000000000000000000040000000000000000");
  	    public final static BigInteger  MTRL_CODE_EXIST_MTRLLOC =CoreUtils.toBigInteger("0x000000000000000000000000000000080000000000000000"); 	//物料是否存在于工单物料储位表
  	    /**
  	     * EXISTS_BS_MN_MTRL is 2^68 and EXISTS_BS_SPC_STD is 2^69, while BsSplPrj has a long
  	     * EXISTS_BS_SPC_STD at bit 10.
  	     */
  	    public final static BigInteger  EXISTS_BS_MN_MTRL =CoreUtils.toBigInteger("0x000000000000000000000000000000100000000000000000"); 	//存在物料型号库存明细表
  	    public final static BigInteger  EXISTS_BS_SPC_STD =CoreUtils.toBigInteger("0x000000000000000000000000000000200000000000000000"); 	//存在变异号表
  	    public final static BigInteger  EXISTS_MTRLLOC_AND_BS_MN_MTRL =CoreUtils.toBigInteger("0x000000000000000000000000000000400000000000000000");
  	    public final static BigInteger  MAIN_CODE_BELONG_TO_LPN =CoreUtils.toBigInteger("0x000000000000000000000000000000800000000000000000");
  	    public final static BigInteger  MAIN_CODE_BELONG_TO_MTRL =CoreUtils.toBigInteger("0x000000000000000000000000000001000000000000000000");
  	    public final static BigInteger  EXISTS_MTRL_AND_MAIN_IN_BS_MO_MTRLLOC =CoreUtils.toBigInteger("0x000000000000000000000000000002000000000000000000");
  	    
  	    public final static BigInteger  LPN_LOC_EXISTS_MTRL_CODE =CoreUtils.toBigInteger("0x000000000000000000000000000004000000000000000000");
  	    /**
  	     * This is the highest BsMtrl flag: digit 8 with eighteen zeros after it, 8 × 16^18 = 2^75.
  	     */
  	    public final static BigInteger  MTRL_EXISTS_MO_OUT_LPN =CoreUtils.toBigInteger("0x000000000000000000000000000008000000000000000000");
  	    
	}
	
	/**
	 * BsStdCy uses bits 9 and 10.
	 */
	public static class BsStdCy extends ParamCheckType{
		public static final long PL_EQ = 1L << 9;                   // 生产计划与参数相等
    	public static final long PROD_EQ = 1L << 10;                  // 固定物料自己不能包含自己；
	}
	
	/**
	 * BsPl uses bits 9 to 23, nothing at 24, then bits 25 to 32; its top flag,
	 * PL_EXIST_IN_COMPONENT_TYPE, is 1L << 32.
	 */
	public static class BsPl extends ParamCheckType{
		/**
		 * PHASE_CODE_IS_EQUAL (bit 9) and PL_PHASE_CODE_IS_EQUAL (bit 14) are separate bits, so a
		 * mask of 512 does not request the second.
		 */
		public static final long PHASE_CODE_IS_EQUAL = 1L << 9;                   // 阶段相等
		public static final long PL_PROD_PHASE_CODE_EQ = 1L << 10;                // 计划阶段相等于产品阶段
		public static final long PHASE_TYPE_NOT_SMT_CLS = 1L << 11;               // 阶段类型非SMT类
		public static final long CHECK_USER_PL_POWER = 1L << 12;                  // 判断当前用户是否有该条生产计划权限
		public static final long PL_PT_CODE_IS_EQUAL = 1L << 13;                  // 产区相等
		public static final long PL_PHASE_CODE_IS_EQUAL = 1L << 14;               // 阶段相等
		public static final long PL_DEV_EXIST_SILK = 1L << 15;                    // 存在生产计划设备(丝印机)  
  	    public static final long PHASE_TYPE_EQUALS = 1L << 16;                   // 阶段类型相等
  	    public static final long PL_NOT_PL = 1L << 17;                           // 计划和上一条计划不相等(返修)
  	    public static final long PHASE_TYPE_IS_SMT = 1L << 18;                   // SMT阶段类型
  	    public static final long PL_EQ_PL_IS_PHASE = 1L << 19;                   //生产计划、生产计划阶段计划相等
  	    /**
  	     * CHECK_PL_STD_CY is bit 20 and CHECK_PL_STD_CY_MES is bit 21 here, while BsWu defines
  	     * CHECK_PL_STD_CY at bit 14.
  	     */
  	    public static final long CHECK_PL_STD_CY = 1L << 20;       		//检验生产计划 是否计划收料
  	    public static final long CHECK_PL_STD_CY_MES = 1l << 21;       	//检验生产计划 是否计划收料
  	    public static final long PHASE_TYPE_IS_COM = 1l << 22;      //功能PHASETYPE是否组边
  	    public static final long MO_PL_PHASE_CODE_IS_EQUAL = 1l << 23;      //工单PL阶段是否一致
  	    public static final long GET_PROD_PL_NUM = 1L << 25;          // 计划产品数量表获取数据
  	    public static final long PL_PHASE_CAL_RES_TYPE_PL = 1L << 26;   // 生产计划阶段工站是否与计划工站一致
  	    public static final long PHASE_TYPE_IS_MAS = 1L << 27;  // 阶段类型终端
  	    public static final long PL_BS_MO_MTRLLOC_EXIST_SG = 1l << 28;          // 物料工单物料仓位存在工单供料单数据
  	    public static final long PL_EXISTS_SWH_DEV = 1L << 29;                    // 存在PL上智能设备表
  	    
  	    public static final long PL_IN_PCB_COMPONENT_TYPE = 1L << 30;             //组装类型是wave焊接
  	    public static final long PHASE_TYPE_IS_PCB = 1L << 31;                   // 阶段类型是PCB阶段		
		public static final long PL_EXIST_IN_COMPONENT_TYPE = 1L << 32;                  // PL存在于单双接料盒表
		
	}
	
	/**
	 * BsPhase uses bits 9 to 15. PHASE_TYPE_NOT_SMT_CLS (bit 11, 2048) and
	 * PHASE_TYPE_IS_NOT_SMT_CLS (bit 13, 8192) are separate bits, as are PHASE_TYPE_IS_PCB_CLS
	 * (bit 12) and PHASE_TYPE_NOT_IS_PCB_CLS (bit 15).
	 */
	public static class BsPhase extends ParamCheckType{
		public static final long PHASE_TYPE_IS_UNIVERSAL_CLS = 1L << 9;                   // 阶段类型是智能硬件相关
		public static final long PHASE_TYPE_IS_SMT_CLS = 1L << 10;                      // 阶段类型是智能硬件相关
		public static final long PHASE_TYPE_NOT_SMT_CLS = 1L << 11;                 // 阶段类型非SMT类
		public static final long PHASE_TYPE_IS_PCB_CLS = 1L << 12;                 //阶段类型是PCB类
		public static final long PHASE_TYPE_IS_NOT_SMT_CLS = 1L << 13;             // 阶段类型非SMT类
		public static final long PHASE_TYPE_IS_MAS_CLS = 1L << 14;                 // 阶段类型是终端类
		public static final long PHASE_TYPE_NOT_IS_PCB_CLS = 1L << 15;           // 阶段类型不是PCB类
		
	}
	
	/**
	 * BsMoTpwpMes uses bits 9 through 28 without gaps. Its Y and N forms, such as IS_BAT_QC_IS_N
	 * (bit 10) and IS_BAT_QC_IS_Y (bit 20), are separate bits rather than one bit set or cleared.
	 */
	public static class BsMoTpwpMes extends ParamCheckType{
		public static final long IS_CLCT_WP_IS_Y = 1L << 9;           	 // 是否调查工序=是
		public static final long IS_BAT_QC_IS_N = 1L << 10;           	 // 是否批QC=非
		public static final long IS_TF_LB_IS_N = 1L << 11;           	 // 工站非投产标签
		public static final long IS_NGDEAL_WP_IS_N = 1L << 12;           // 是否非不良处置工序重工
		public static final long IS_RND_WP_TYPE_IS_N = 1L << 13;         // 是否RND线边仓 
		public static final long IS_TF_LB_IS_Y = 1L << 14;           	 // 工站非投产标签
		public static final long LBWP_DPART_TYPE_IS_OPEN = 1L << 15;           // 起效位置是否起效开启状态
		public static final long WRULE_IS_OPEN = 1L << 16;                // 	前工序规则是否开启状态
		/**
		 * IS_ACC_WP_Y is bit 17 and IS_ACC_WP_N is bit 18 here, while BsMoTpwpMas has the same
		 * names at bits 19 and 20.
		 */
		public static final long IS_ACC_WP_Y = 1L << 17;             // 是否为计件工序且为是
		public static final long IS_ACC_WP_N = 1L << 18;            // 是否为计件工序且为否
		public static final long IS_NGDEAL_WP_IS_Y = 1L << 19;          // 是否不良处置
		public static final long IS_BAT_QC_IS_Y = 1L << 20;             // 是否批次QC
		public static final long LBWP_DPART_TYPE_IS_CLOSE = 1L << 21;             // 起效位置是否为关闭
		public static final long IS_PSPL_FST_Y = 1L << 22;       		     // 线边仓是否优先发放
		public static final long WP_KIND_HEAT_N = 1L << 23;       		     // 工序类型不是热塑
		public static final long WP_WORK_TYPE_IS_SELF = 1L << 24;       		     // 工序类型不是热塑
		public static final long IS_CLCT_WP_IS_N = 1L << 25;

		public static final long IS_RETEST_N = 1L << 26;           	 // 是否为复测
		public static final long WRULE_CODE_IS_NULL = 1L << 27;           	 // 前工序规则代码是否为空
		
		public static final long PAR_WP_GRP_IS_NULL = 1L << 28;           	 // 工序组代码是否为空
		
	}
	
	/**
	 * BsTpMo uses bits 9 to 14; the three PROD_HAS_TP_CODE_EQ_FORM_TP_CODE variants are bits 9, 13
	 * and 14.
	 */
	public static class BsTpMo extends ParamCheckType{
		public static final long PROD_HAS_TP_CODE_EQ_FORM_TP_CODE_MOGENERAL  = 1L << 9;    // 产品是否有相同的工作中心
		public static final long TP_CODE_IS_VALID = 1L << 10;           	 // 该工艺代码在工艺主表是否存在并有效
		public static final long FIX_MO_TYPE_EQ = 1L << 11;           	 // 工艺主表和BS_MO_MN_TP表的工单类型是否相等
		public static final long PHASE_CODE_EQ = 1L << 12;           	 // 工艺主表和BS_MO_MN_TP表的阶段代码是否相等
		public static final long PROD_HAS_TP_CODE_EQ_FORM_TP_CODE_SMT  = 1L << 13;    // 产品是否有相同的工作中心
		public static final long PROD_HAS_TP_CODE_EQ_FORM_TP_CODE_MAS  = 1L << 14;    // 产品是否有相同的工作中心
	}
	
	/**
	 * BsTeamMo holds one flag, at bit 9 (512).
	 */
	public static class BsTeamMo extends ParamCheckType{
		public static final long TEAM_CODE_EXIST_BS_TEAM_PT = 1L << 9;            // 班组代码是否存在于BS_TEAM_PT
	}
	
	/**
	 * BsWplan declares bit 12 before bits 10 and 11. Source order does not affect the values, and
	 * each bit from 9 through 17 is used once.
	 */
	public static class BsWplan extends ParamCheckType{
		public static final long WPLAN_STAT_IS_NOT = 1L << 9;            // 排程状态非
		public static final long NOT_OR_PART = 1L << 12;                // 排程状态计划域无效或部分无效
		public static final long PHASE_TYPE_IS_NOT_SMT_CLS = 1L << 10;  // 阶段类型非SMT类
		public static final long PHASE_TYPE_IS_GENERAL = 1L << 11;      // 阶段是否普通PCBA
		public static final long PHASE_TYPE_IS_SMT = 1L << 13;      // 阶段是否SMT阶段
		public static final long WPLAN_ALLOW_CREATE_MO = 1L << 14;      // 发行过账剩余数量是否允许发行
		public static final long WPLAN_PHASE_EXIST_PHASE_LIST = 1l << 15;         // PL阶段是否存在于生产计划阶段表
	    public static final long PHASE_TYPE_IS_MAS = 1l << 16;      // 阶段类型终端
	    public static final long MAS_GET_WPLAN_PRO_INFO = 1l << 17;      

	}
	
	/**
	 * BsLbFieldRelDt has a single flag, at bit 9.
	 */
	public static class BsLbFieldRelDt extends ParamCheckType{
		public static final long COLUMN_TYPE = 1L << 9;            // 字段类型是否与外部字段一致
	}
	
	/**
	 * BsEmpDept has a single flag, at bit 9 (512).
	 */
	public static class BsEmpDept extends ParamCheckType{
		public static final long DEPT_CODE_EXIST_BS_EMP = 1L << 9;            // 部门代码是否存在于BS_EMP
	}
	
	/**
	 * BsFaultItem uses bits 9 and 10.
	 */
	public static class BsFaultItem extends ParamCheckType{
		public static final long VALIDATE_FAULT_TYPE_CODE = 1L << 9;            // 故障代码是否存在于故障代码表
		public static final long ITEM_CODE_IN_TYPE_CODE_IS_EXISTS = 1L << 10; 
	}
	
	/**
	 * BsSupMtrltf, BsCustMtrltf and BsMfMtrltf each define MTRL_CODE_EQUAL_VALUE as bit 9. The
	 * values match, but each is read against its own group.
	 */
	public static class BsSupMtrltf extends ParamCheckType{
		public static final long MTRL_CODE_EQUAL_VALUE = 1L << 9;            // 物料代码是否等于输入值
	}
	public static class BsCustMtrltf extends ParamCheckType{
		public static final long MTRL_CODE_EQUAL_VALUE = 1L << 9;            // 物料代码是否等于输入值
	}
	public static class BsMfMtrltf extends ParamCheckType{
		public static final long MTRL_CODE_EQUAL_VALUE = 1L << 9;            // 物料代码是否等于输入值
	}
	
	/**
	 * BsLabelRuleHd uses bits 9 to 18. Its label-type flags match BsLabelTemp for bits 9 to 16,
	 * but here bit 17 is USED_NOT_ALLOW_MODIFY and LABEL_TYPE_CONT_LPN is bit 18.
	 */
	public static class BsLabelRuleHd extends ParamCheckType{
		public static final long LABEL_TYPE_SEQ_LPN = 1L << 9;
		public static final long LABEL_TYPE_CONTAINER_LPN = 1L << 10; 
		public static final long LABEL_TYPE_GUEST_BACK_LPN = 1L << 11; 
		public static final long LABEL_TYPE_MTRL_LOT = 1L << 12; 
		public static final long LABEL_TYPE_MO_LB = 1L << 13; 
		public static final long LABEL_TYPE_DEV_LPN = 1L << 14; 
		public static final long LABEL_TYPE_MTOOL_LPN = 1L << 15; 
		public static final long LABEL_TYPE_SPARE_LPN = 1L << 16; 
		public static final long USED_NOT_ALLOW_MODIFY = 1L << 17; 
		public static final long LABEL_TYPE_CONT_LPN = 1L << 18; 
	}
	
	
	/**
	 * In BsLabelTemp, LABEL_TYPE_CONT_LPN is bit 17 (131072) and LABEL_TYPE_MTRL is bit 18. A mask
	 * of 131072 read against BsLabelRuleHd would mean USED_NOT_ALLOW_MODIFY instead.
	 */
	public static class BsLabelTemp extends ParamCheckType{
		public static final long LABEL_TYPE_SEQ_LPN = 1L << 9;
		public static final long LABEL_TYPE_CONTAINER_LPN = 1L << 10; 
		public static final long LABEL_TYPE_GUEST_BACK_LPN = 1L << 11; 
		public static final long LABEL_TYPE_MTRL_LOT = 1L << 12; 
		public static final long LABEL_TYPE_MO_LB = 1L << 13; 
		public static final long LABEL_TYPE_DEV_LPN = 1L << 14; 
		public static final long LABEL_TYPE_MTOOL_LPN = 1L << 15; 
		public static final long LABEL_TYPE_SPARE_LPN = 1L << 16; 
		public static final long LABEL_TYPE_CONT_LPN = 1L << 17; 
		public static final long LABEL_TYPE_MTRL = 1L << 18; 
	}
	
	/**
	 * BsDevMdSpare holds one flag at bit 9, and BsDevMas uses the same name, SMD_IS_VALID_IS_TRUE,
	 * at the same bit.
	 */
	public static class BsDevMdSpare extends ParamCheckType{
		public static final long SMD_IS_VALID_IS_TRUE = 1L << 9;            // 备件型号是否有效
	}
	
	/**
	 * BsLbeleRep has a single flag, at bit 9 (512).
	 */
	public static class BsLbeleRep extends ParamCheckType{ 
		 public static final long LBELE_CODE_EQ = 1L << 9;              // 标签元件关系代码相等
	}
	
	/**
	 * BsMoMtrllocMtrlCode has a single flag, at bit 9 (512).
	 */
	public static class BsMoMtrllocMtrlCode extends ParamCheckType{ 
		 public static final long NOT_COMPLEX_MTRL = 1L << 9;              // 不等于复合物料
	}
	
	/**
	 * BsTpMas puts TP_WPPARM_FIXTP at bit 9, one below its bit 10 in BsTp.
	 */
	public static class BsTpMas extends ParamCheckType{
		public static final long TP_WPPARM_FIXTP = 1L << 9;             // 值更改时bs_mo已置bom版本和ERP版本的BS_TPWPPARM固定工艺
	}
	
	/**
	 * BsTpwpMas has one flag, at bit 9.
	 */
	public static class BsTpwpMas extends ParamCheckType{
		public static final long WP_CODE_EXISTS_WP_SEQ = 1L << 9;            
	}
	
	/**
	 * BOM_BER_EXISTS_FIXTP is bit 9 here and bit 10 in ViBsMtrlBomVer.
	 */
	public static class BsMtrlBomVer extends ParamCheckType{
		public static final long BOM_BER_EXISTS_FIXTP = 1L << 9;             // 工艺版本定义是否已锁定工艺版本
	}
	
	/**
	 * BsWaitLoc uses bits 9 and 10.
	 */
	public static class BsWaitLoc extends ParamCheckType{
		public static final long CONNECT_WU = 1L << 9;            // 是否存在连接生产计划
		public static final long CHECK_PT_IS_SAME = 1L << 10; // 是否同区域
	}
	
	/**
	 * BsMoTpwpMas fills bits 9 through 25 without gaps; its top flag, IS_NOT_WRULE, is 1L << 25 =
	 * 33554432.
	 */
	public static class BsMoTpwpMas extends ParamCheckType{
		public static final long IS_OUTSOURCE = 1L << 9;            // 当前生产计划工序终端有独立效率
		public static final long NOT_IS_TF_LB = 1L << 10;           	 // 工站非投产标签
		/**
		 * IS_CLCT_WP_IS_Y is bit 11 here and bit 9 in BsMoTpwpMes. NOT_IS_TF_LB at bit 10 likewise
		 * differs from bit 23 in BsWp.
		 */
		public static final long IS_CLCT_WP_IS_Y =  1L << 11;           // 是否调查工序=是
		/**
		 * IS_PAR_WP_GRP_Y (4096) and IS_PAR_WP_GRP_N (8192) are two bits, so a mask may carry
		 * both.
		 */
		public static final long IS_PAR_WP_GRP_Y =  1L << 12;           // 是否父工序组
		public static final long IS_PAR_WP_GRP_N =  1L << 13;           // 否工序组
		public static final long GET_WU_DEV_INFO =  1L << 14;           // 终端获取生产计划对应的产线
		public static final long CHECK_RP_CODE_WP =  1L << 15;          // 获取产地流程工位
		public static final long IS_NGDEAL_WP_IS_N = 1L << 16;        // 终端获取生产计划对应的产线
		public static final long IS_BAT_QC_IS_N = 1L << 17;        // 终端获取生产计划对应的产线
		public static final long NEXT_IS_BAT_QC_IS_N = 1L << 18;        // 终端获取生产计划对应的产线
		public static final long IS_ACC_WP_Y = 1L << 19;              // 是否非计件工序
		public static final long IS_ACC_WP_N = 1L << 20;             // 是否是计件工序 'Y',非1
		public static final long WU_IS_EXISTS = 1L << 21;           // 检查生产计划是否存在MO生产计划
		public static final long ACC_IS_EXISTS = 1L << 22;         // 检查计件是否存在MO生产计划
		public static final long IS_RND_WP_TYPE_IS_N = 1L << 23;         // 是否RND线边仓 
		public static final long IS_RETEST_N = 1L << 24;         // 是否复测
		public static final long IS_NOT_WRULE = 1L << 25;         // 前工序规则
	}
	
	/**
	 * BsMoMas uses bits 9 to 22. NOT_CANCEL and NOT_OVER are bits 9 and 10 here but bits 11 and 12
	 * in BsMo.
	 */
	public static class BsMoMas extends ParamCheckType{
		public static final long NOT_CANCEL = 1L << 9;                       // 非取消状态
		public static final long NOT_OVER = 1L << 10;                         // 非已结关状态
	    public static final long MAS_MO_NO_USE_JOB = 1L << 11;           // 判断当前工单是否有岗位用工
	    /**
	     * MAS_MO_NO_USE_JOB (bit 11) and MAS_MO_IS_USE_JOB (bit 12) are separate bits, and BsMo
	     * has MAS_MO_NO_USE_JOB at bit 59.
	     */
	    public static final long MAS_MO_IS_USE_JOB = 1l << 12;           // 判断当前工单是否有岗位用工.
	    public static final long TPSTRU_INFO_MO_TP = 1l << 13;           // 非基线工单根工艺BOM父件检查
	    public static final long IS_IN_WC = 1L << 14;                // 是否存在于工作中心权限表
	    public static final long IS_IN_PL = 1L << 15;                // 是否存在于生产计划表
	    public static final long IS_SAME_PT = 1L << 16;                // 同产区
	    public static final long IS_SAME_PHASE = 1L << 17;                // 同阶段
	    public static final long MO_STAT_NOT_SUCCESS_WORK = 1L << 18;        // MO_STAT状态非成功做工
	    public static final long PROD_MG_TYPE_LPN = 1L << 19;        // 物料号管理类型为LPN
	    public static final long PHASE_CODE_IS_EQ = 1l << 20;                 // 工单阶段是否相等
	    public static final long PHASE_TYPE_IS_MAS = 1l << 21;   
	    public static final long PHASE_RESOURCE_IS_NOT_PL = 1L << 22;              // 阶段资源不是生产计划

	}

	/**
	 * BsDevMas uses bits 9 to 15; all seven together are 65024.
	 */
	public static class BsDevMas extends ParamCheckType{
		public static final long SMD_IS_VALID_IS_TRUE = 1L << 9;             // 当前设备是否有效
		public static final long DEV_CHECK_WC_CODE = 1L << 10;               // 当前设备是否与查询工站一致
		public static final long DEV_CHECK_WU_CODE = 1L << 11;                // 当前设备是否有在执行的计划(暂无在执行判断)
		public static final long DEV_DMD_TYPE_IS_HEAT = 1L << 12;                // 设备类别是否热塑（暂无）
		public static final long NOT_IS_OTHRE_TEAM = 1L << 13;                   // 是否非外部班组生产计划
		public static final long DEV_CHECK_PT_CODE = 1L << 14;                   // 设备是否在终端领料众生产线对应工单
		public static final long WP_DEV_IS_EXISTS = 1L << 15;          // SMT无PL的工单储位停机看板刷新
	}
	
	/**
	 * BsPt uses bits 9 and 10.
	 */
	public static class BsPt extends ParamCheckType{
		public static final long PT_EXIST_MAS_RCV_BASE = 1L << 9;          // 产区是否存在终端领料份数域
		public static final long PT_EXIST_MAS_RCV_BASE_VALID = 1L << 10;		
	}

	 /**
	  * ViBsMtrlBomVer uses bits 9 and 10.
	  */
	 public static class ViBsMtrlBomVer extends ParamCheckType {
	    public static final long IS_SMT_PGM_VALIDATE = 1L << 9;              // 程式是否存在并有效
	    public static final long BOM_BER_EXISTS_FIXTP = 1L << 10;             // 工艺版本定义是否已锁定工艺版本
	  }
	 
	 /**
	  * WmsRoTypePrm's only flag is bit 10 (1024); nothing in this group uses bit 9.
	  */
	 public static class WmsRoTypePrm extends ParamCheckType {
		    public static final long WMS_RO_TYPE_MES_MO_SIN = 1L << 10;              // 生产工单
	 }

    /**
     * BsWc uses bits 9 to 13; WC_IS_MO_PROG_WP (4096) and WC_IS_MO_PROG_WP2 (8192) are separate
     * bits.
     */
    public static class BsWc extends ParamCheckType {
        public static final long PT_CODE_AND_PARAM_IS_SAME = 1L << 9;         // 工作中心代码是否含字母
		public static final long PT_CODE_IS_SAME_MO_CODE = 1L << 10;          // 工站产区是因为工单代码
		public static final long PT_CODE_NOT_EMPTY_IS_SAME_PT_CODE = 1L << 11; // 工站非空是否与工单产区一致
		public static final long WC_IS_MO_PROG_WP = 1L << 12; // 工站是否含工单与工序
		public static final long WC_IS_MO_PROG_WP2 = 1L << 13; // 工站是否含生产计划
	}

    /**
     * QcQctpType uses bits 9 and 10.
     */
    public static class QcQctpType extends ParamCheckType {
        public static final long QCTP_SPCL_IS_OUT = 1L << 9;               // QCTP_SPCL是否OUT
		public static final long QCTP_SPCL_IS_OTHER = 1L << 10;
	}
    
    /**
     * BsWpMas fills bits 9 through 26. Many names repeat from BsWp at other positions: CLCT_WP is
     * bit 10 here against bit 15 there, and IS_BAT_QC is bit 26 here against bit 49 there.
     */
    public static class BsWpMas extends ParamCheckType {
        public static final long NOT_CLCT_WP = 1L << 9;                    // 是否非调查工序
        public static final long CLCT_WP = 1L << 10;                      // 是否调查工序
        public static final long NOT_IS_NGDEAL_WP = 1L << 11;            // 是否非不良处置工序
        public static final long NOT_IS_BAT_QC = 1L << 12;              // 是否非批量小QC
		public static final long NOT_LBWP_DPART_TYPE = 1L << 13;        // map_搬运点位类型非标签占用
		public static final long IS_TF_LB = 1L << 14;                // 是否投产标签
		public static final long NOT_IS_TF_LB = 1L << 15;                // 工站非投产标签
		public static final long WP_CODE_IN_MO_TPWP = 1l << 16; // 工序代码是否是工单工序表的工序
		public static final long GET_WU_DEV_BY_MO = 1l << 17;  //  根据工单工序获取在线的生产计划上主线设备
		public static final long PHASE_CODE_IS_EQUAL = 1l << 18;         // 阶段是否等于参数
		public static final long GET_MO_WP_TF_DATAS = 1l << 19;   // 获取生产计划工序.上层工序自动生成
		public static final long GET_MO_WP_LB_STDQTY = 1l << 20;    //计件归集 
		public static final long WP_CONNECT_WU = 1l << 21;          //检查更新后的作业工序是否和生产计划目盖工序一致
		public static final long WP_IS_HEAT_WP = 1l << 22; // 是否热塑工序
		public static final long EXIST_DEV_WP = 1l << 23; //检测工序工件
		public static final long NOT_UPRACK = 1l << 24; //不是开箱工序
		public static final long IS_NOT_OUTSOURCE = 1l << 25; //是外包工序
		public static final long IS_BAT_QC = 1l << 26; // 是否批量QC

	}

    /**
     * BsTeam holds one flag, at bit 9.
     */
    public static class BsTeam extends ParamCheckType {
        public static final long TEAM_CODE_COMPARE_PT_CODE = 1l << 9;      // 班组代码与产区代码相比较				
	}
    
    /**
     * ViBsCont uses bits 9 and 11, with nothing at 10. MAS_GET_MTRL_STORE_QTYS is 2048 here and 1l
     * << 58 in BsMtrl.
     */
    public static class ViBsCont extends ParamCheckType {
    	public static final long CONT_MTRL_DOMAIN_TYPE_MAS =  1l << 9;  // 线边仓物料需求和线边仓仓库类型是否都是终端 
    	public static final long MAS_GET_MTRL_STORE_QTYS =  1l << 11;         

	}
    
    /**
     * ViBsStencil has a single flag, at bit 9.
     */
    public static class ViBsStencil extends ParamCheckType {
    	public static final long BS_MTRL_STENCIL_VALID =  1l << 9; // 物料型号钢网是否有效
	}
    
    /**
     * BsCltHd has a single flag, at bit 9.
     */
    public static class BsCltHd extends ParamCheckType {
    	public static final long BS_CLT_DT_EXISTS =  1l << 9;    // 调查项目明细存在
	}
    
    /**
     * BsWpclApi uses bits 9 and 10, one flag for each interface type.
     */
    public static class BsWpclApi extends ParamCheckType {
    	public static final long API_TYPE_IS_BEHAVIOR_API =  1l << 9; // 接口类型是否行为
    	public static final long API_TYPE_IS_IN_PARAM_API =  1l << 10; // 接口类型是否输入参数
	}
    
    /**
     * BsNgItem has a single flag, at bit 9.
     */
    public static class BsNgItem extends ParamCheckType {
    	public static final long WP_NG_ITEM_EXISTS =  1l << 9;    // 不良处置返工工序存在于不良项目
	}
    
    /**
     * BsWechatTemplate has a single flag, at bit 9.
     */
    public static class BsWechatTemplate extends ParamCheckType {
    	public static final long EXISTS_ORG_APPID =  1l << 9;    // 参数标志企业号是否存在
	}
    
    /**
     * BsExceTemplate has a single flag, at bit 9.
     */
    public static class BsExceTemplate extends ParamCheckType {
    	public static final long TEMPLATE_TYPE_EQ_EXCE_DIST_TYPE =  1l << 9;    // 增加模版类型判断响应方式
	}
    
    /**
     * BsSplPrj uses bits 9 to 12. SPL_PRJ_TYPE_IS_MTRL and SPL_PRJ_TYPE_IS_GLUE are separate bits,
     * 9 and 11.
     */
    public static class BsSplPrj extends ParamCheckType {
    	public static final long SPL_PRJ_TYPE_IS_MTRL =  1l << 9;    //  BS_SPL_PRJ_TYPE是物料
		public static final long EXISTS_BS_SPC_STD =  1l << 10;
		public static final long SPL_PRJ_TYPE_IS_GLUE =  1L << 11;   // 存在独立点胶标准
		public static final long NO_EXISTS_PCB_MEDIC_CHECK =  1L << 12; // PCB制程医疗检验

	}

    /**
     * BsCust uses bits 9 to 11, one NOT_EXISTS flag per bit, much as ViBsProd does at bits 26, 27
     * and 30.
     */
    public static class BsCust extends ParamCheckType {
    	public static final long NOT_EXISTS_BS_CUST_LB = 1l << 9;		
		public static final long NOT_EXISTS_BS_CUST_LB_SUB = 1l << 10;
		public static final long NOT_EXISTS_CUST_LB = 1l << 11;
	}
	
	/**
	 * BsLbrule holds a single flag, at bit 9.
	 */
	public static class BsLbrule extends ParamCheckType {
		public static final long LBRULE_RANGE_IS_CURRENT = 1l << 9;  // 标签规则有效范围当前

	}
	
	/**
	 * BsMoPcb uses bits 9 to 18. MO_STAT_NOT_SUCCESS_WORK is bit 10 here, and IS_PSPL_FST is bit
	 * 12, while BsMoTpwpMes has IS_PSPL_FST_Y at bit 22.
	 */
	public static class BsMoPcb extends ParamCheckType{ 
        public static final long IS_CANCEL = 1L << 9;			//是否取消
        public static final long MO_STAT_NOT_SUCCESS_WORK = 1L << 10;		// 工单状态非成功做工					
        public static final long MO_WP_EXIST_PCB = 1L << 11;		// 存在PCB工序
        public static final long IS_PSPL_FST = 1L << 12;		// 线边仓是否优先发放
        /**
         * IS_IN, IS_OUT, IS_LAST and IS_OL sit at bits 13, 14, 15 and 18; OR-ing all four gives
         * 8192 + 16384 + 32768 + 262144 = 319488.
         */
        public static final long IS_IN = 1L << 13;		// 是否标记进站
        public static final long IS_OUT = 1L << 14;		// 是否标记出站
        public static final long IS_LAST = 1L << 15;		// 是否标记最后一站
        public static final long IS_BLE_WP = 1L << 16;	// 是否是导入出货
        public static final long IS_FQC = 1L << 17;		// 是否启动QQC
        public static final long IS_OL = 1L << 18;		// 是否标记出货站
	}
	
}
