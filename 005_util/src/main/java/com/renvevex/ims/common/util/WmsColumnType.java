/*
 * Groups the warehouse module's fixed codes into nested holder classes. Some are String keys for
 * selectors, confirmation options and receiving parameters; the rest are int codes for statuses,
 * types and options. Nothing here holds state or runs logic. Every field is a public static final
 * compile-time constant, so javac copies its value into each class that reads it, and an edited
 * value takes effect only in callers that are recompiled. Each nested class is its own code space:
 * the same number can mean different things in different classes. RoTypePrmCode pairs each String
 * parameter key with a nested class holding that key's allowed values or defaults.
 */
package com.renvevex.ims.common.util;

/**
 *
 * 描述：列类型的常量类
 *
 */
public class WmsColumnType {

	/**
	 *
	 * 描述：列类型中使用在 SelectorCode 时的定义<BR>
	 *
	 */
	public static final class SelectorCode {
		/**
		 * 仓库财务控制
		 */
		public static final String WMS_FINACE_CTR = "wms_finace_ctr";
		/**
		 * 物料基础属性
		 */
		public static final String WMS_BS_MTRL = "wms_bs_mtrl";
		/**
		 * 批次类别
		 */
		public static final String WMS_TRAN_CLS = "wms_tran_cls";

		/**
		 * 收料单
		 */
		public static final String WMS_RO_HD = "wms_ro_hd";

		/**
		 * 批量收料(包装LPN)
		 */
		public static final String WMS_RO_HD_PDA_LPN = "wms_ro_hd_pda_lpn";

		/**
		 * 批量收料（外箱）
		 */
		public static final String WMS_RO_HD_PDA_BOX = "wms_ro_hd_pda_box";

		/**
		 * 批量收料（批量零料）
		 */
		public static final String WMS_RO_HD_PDA_MTRL = "wms_ro_hd_pda_mtrl";

		/**
		 * 收料类型
		 */
		public static final String WMS_RO_TYPE = "wms_ro_type";

		/**
		 * 期初建箱
		 */
		public static final String WMS_RO_TYPE_PDA_STORE_INIT_LPN = "wms_ro_type_pda_store_init_lpn";

		/**
		 * 标签重新打印
		 */
		public final static String WMS_RO_REPRINT = "wms_ro_reprint";

		/**
		 * PDA入库
		 */
		public static final String WMS_MN_PDA_LPN = "wms_mn_pda_lpn";

		/**
		 * 关键序号
		 */
		public static final String WMS_AUX_PDA = "wms_aux_pda";

		/**
		 * PDA收料入库单
		 */
		public static final String WMS_RCV_MN_PDA = "wms_rcv_mn_pda";

		/**
		 * 入库检验单
		 */
		public static final String WMS_STORE_CFM_DT = "wms_store_cfm_dt";

		/**
		 * 入库检验单明细
		 */
		public static final String WMS_STORE_CFM_DT_SCFM_ID = "wms_store_cfm_dt_scfm_id";

		/**
		 * 时效模板
		 */
		public static final String WMS_TS_SCH_CAL = "wms_ts_sch_cal";

		/**
		 * 时效日历
		 */
		public static final String WMS_TS_SCH_CAL_DT = "wms_ts_sch_cal_dt";

		/**
		 * 时效计划
		 */
		public static final String WMS_TS_SCH = "wms_ts_sch";

		/**
		 * 入库检验
		 */
		public static final String WMS_STORE_CFM_HD = "wms_store_cfm_hd";

		/**
		 * 时效工单
		 */
		public static final String WMS_TS_HD = "wms_ts_hd";

		/**
		 * 入库检验物料统计
		 */
		public static final String WMS_STORE_CFM_HD_MTRL = "wms_store_cfm_hd_mtrl";

		/**
		 * 收料扫描层
		 */
		public static final String WMS_RO_LPN_DT = "wms_ro_lpn_dt";

		/**
		 * 回流扫描层(待收)
		 */
		public static final String WMS_RO_LPN_DT_MO = "wms_ro_lpn_dt_mo";

		/**
		 * 时效工单PDA
		 */
		public static final String WMS_TS_HD_PDA = "wms_ts_hd_pda";

		/**
		 * 盘点人员
		 */
		public static final String WMS_PTASK_EMP = "wms_ptask_emp";

		/**
		 * 波次单
		 */
		public static final String WMS_WAVE = "wms_wave";

		/**
		 * 出库单
		 */
		public static final String WMS_WAVE_MN = "wms_wave_mn";

		/**
		 * 出库扫描层
		 */
		public static final String WMS_WAVE_PICK = "wms_wave_pick";

		/**
		 * 调拨拣货单
		 */
		public static final String WMS_WAVE_PICK_PMN = "wms_wave_pick_pmn";

		/**
		 * WMS调拨单
		 */
		public static final String WMS_MN = "wms_mn";

		/**
		 * 物料装箱物料单
		 */
		public static final String WMS_BS_MO = "wms_bs_mo";

		/**
		 * 物料发料
		 */
		public static final String WMS_BACK_MTRL_WMS_MN = "wms_back_mtrl_wms_mn";

		/**
		 * 批量发料
		 */
		public static final String WMS_BACK_BATCH_WMS_MN = "wms_back_batch_wms_mn";

		/**
		 * 不良品物料出库
		 */
		public static final String WMS_BAD_BACK_MTRL_NO_BILL_WMS_MN = "wms_bad_back_mtrl_no_bill_wms_mn";

		/**
		 * 调拨指令
		 */
		public static final String WMS_ALLOT = "wms_allot";

		/**
		 * 调拨领料(包装LPN)
		 */
		public static final String WMS_ALLOT_PDA_LPN = "wms_allot_pda_lpn";

		/**
		 * qc_仓库
		 */
		public static final String WMS_PDA_MTRL_STORE_CODE = "wms_pda_mtrl_store_code";

		/**
		 * 调拨领料(包装零料)
		 */
		public static final String WMS_ALLOT_PDA_MTRL = "wms_allot_pda_mtrl";

		/**
		 * 调拨指令PDA提货
		 */
		public static final String WMS_ALLOT_PDA_PICK_MATTER = "wms_allot_pda_pick_matter";

		/**
		 * 发料审核
		 */
		public static final String WMS_BACK_CFM_MO = "wms_back_cfm_mo";

		/**
		 * 待审核发料单
		 */
		public static final String WMS_BACK_CFM_OUT = "wms_back_cfm_out";

		/**
		 * QC发料审核
		 */
		public static final String WMS_BACK_QC_CFM_MO = "wms_back_qc_cfm_mo";

		/**
		 * 发料单API
		 */
		public static final String WMS_BACK_MTRL_MO = "wms_back_mtrl_mo";

		/**
		 * 批量发料单
		 */
		public static final String WMS_BACK_BATCH_MTRL_MO = "wms_back_batch_mtrl_mo";

		/**
		 * IMS系统外物料出库
		 */
		public static final String WMS_BACK_NOT_IMS_MO = "wms_back_not_ims_mo";

		/**
		 * 待QC审核发料单
		 */
		public static final String WMS_BACK_QC_CFM_OUT = "wms_back_qc_cfm_out";

		/**
		 * 成品售后维修备件出库
		 */
		public static final String WMS_OUT_STORE_CANCEL_MO = "wms_out_store_cancel_mo";

		/**
		 * 不良品物料出库单
		 */
		public static final String WMS_BAD_BACK_MTRL_NO_BILL_MO = "wms_bad_back_mtrl_no_bill_mo";

		/**
		 * 成品售后维修备件出库申请
		 */
		public static final String WMS_OUT_STORE_CANCEL_WMS_MN = "wms_out_store_cancel_wms_mn";

		/**
		 * 不良品退料
		 */
		public static final String WMS_BAD_BACK_WMS_AUX = "wms_bad_back_wms_aux";

		/**
		 * 不良品催收料
		 */
		public static final String WMS_BAD_BACK_CONFIRM_WMS_AUX = "wms_bad_back_confirm_wms_aux";

		/**
		 * 产能出库设定
		 */
		public static final String WMS_WAVE_MN_PROD = "wms_wave_mn_prod";

		/**
		 * 其他出库设定
		 */
		public static final String WMS_WAVE_MN_OTHER = "wms_wave_mn_other";

		/**
		 * 不良品再利用出库设定
		 */
		public static final String WMS_WAVE_MN_BAD = "wms_wave_mn_bad";

		/**
		 * 供应商退货出库设定
		 */
		public static final String WMS_WAVE_MN_SUP_RETURN = "wms_wave_mn_sup_return";

		/**
		 * 材料报废出库出库设定
		 */
		public static final String WMS_WAVE_MN_SCRAP = "wms_wave_mn_scrap";

		/**
		 * 客被推出库出库设定
		 */
		public static final String WMS_WAVE_MN_CUSTOM = "wms_wave_mn_custom";

		/**
		 * 维修设定
		 */
		public static final String WMS_WAVE_MN_REPAIR = "wms_wave_mn_repair";

		/**
		 * 产品备件出库设定
		 */
		public static final String WMS_WAVE_MN_PROD_SUPPLY = "wms_wave_mn_prod_supply";

		/**
		 * 发料设定
		 */
		public static final String WMS_WAVE_MN_MO = "wms_wave_mn_mo";

		/**
		 * 产品销售出库设定
		 */
		public static final String WMS_WAVE_MN_PROD_SELL = "wms_wave_mn_prod_sell";

		/**
		 * 物料分析
		 */
		public static final String WMS_ANALY_HD = "wms_analy_hd";

		/**
		 * 物料分配
		 */
		public static final String WMS_ALLOC_HD = "wms_alloc_hd";

		/**
		 * 关键序号
		 */
		public static final String WMS_AUX = "wms_aux";

		/**
		 * 关键物料
		 */
		public static final String WMS_AUX_MO_CODE = "wms_aux_mo_code";

		/**
		 * 关键物料(选择主物料)
		 */
		public static final String WMS_AUX_MTRL_BS_MTRL = "wms_aux_mtrl_bs_mtrl";

		/**
		 * OQC出貨檢驗試單
		 */
		public static final String WMS_OQC_CFM_BILL = "wms_oqc_cfm_bill";

		/**
		 * 不良品退料单
		 */
		public static final String WMS_BAD_BACK_MO = "wms_bad_back_mo";

		/**
		 * 待作业不良品退料单
		 */
		public static final String WMS_BAD_BACK_OUT = "wms_bad_back_out";

		/**
		 * 库别对应到下游工段
		 */
		public static final String BS_STORE_4_AUTHORITY = "bs_store_4_authority";
		
		/**
		 * 单据类型
		 */
		public static final String WMS_ERP_DOC_TYPE = "wms_erp_doc_type";
		
		/**
		 * 换料界面-原物料
		 */
		public static final String WMS_MTRL_CHANGE_MTRL_BE = "wms_mtrl_change_mtrl_be";
		
		/**
		 * 换料单
		 */
		public static final String WMS_MTRL_CHANGE = "wms_mtrl_change";
		
		/**
		 * 工具维修单
		 */
		public static final String WMS_DISASSY = "wms_disassy";
		
		/**
		 * 工具产品
		 */
		public static final String WMS_DISASSY_PROD = "wms_disassy_prod";
		
		/**
		 * 物料
		 */
		public static final String VI_WMS_MTRL = "vi_wms_mtrl";
		
		/**
		 * SMT工單
		 */
		public static final String VI_BS_MO_SMT = "vi_bs_mo_smt";
		
		/**
		 * wms队列解锁
		 */
		public static final String WMS_QUEUE_UNLOCK = "wms_queue_unlock";
		
		/**
		 * 物料齐套监控
		 */
		public static final String WMS_RO_MTRL_DT = "wms_ro_mtrl_dt";
		
		/**
		 * 借还 
		 */
		public static final String WMS_BRW_HD = "wms_brw_hd";
		
	}

	/**
	 *
	 * 描述：MSD操作类型
	 *
	 */
	public static final class MsdOptType {
		/**
		 * 拆包
		 */
		public static final int UNPACK = 1;

		/**
		 * 打包
		 */
		public static final int PACKET = 2;

		/**
		 * 开始烘烤
		 */
		public static final int START_BAKING = 3;

		/**
		 * 结束烘烤
		 */
		public static final int FINISH_BAKING = 4;

		/**
		 * 放入回温回湿盒
		 */
		public static final int PUT_HWHS_BOX = 5;

		/**
		 * 拿取回温回湿盒
		 */
		public static final int OUT_HWHS_BOX = 6;

		/**
		 * 零曝光
		 */
		public static final int ZERO_EXPOSURE_TIME = 7;

		/**
		 * 品质检验确认
		 */
		public static final int QUALITY_CONFIRMATION = 8;
		
		/**
		 * 完成烘烤
		 */
		public static final int OFF_BAKE = 9;
	}

	/**
	 *
	 * 描述：选择器 SELECTOR_CODE 中 收料单 中 保存后是否配置MFS
	 *
	 */
	public static final class CfmMfs {
		/**
		 * 配置LPN，指SN物料
		 */
		public static final int LPN_S = 1;

		/**
		 * 配置批次，非SN物料（批量物料）
		 */
		public static final int BAT_LPN = 2;
	}

	/**
	 * 追溯单据类型
	 */
	public static final class StsTrxType {
		/**
		 * 未定义
		 */
		public static final int UNDEFINE = 0;

		/**
		 * 采购单
		 */
		public static final int PO = 1;

		/**
		 * 无采购单
		 */
		public static final int NOT_PO = 2;

		/**
		 * 供应商送货单
		 */
		public static final int ASN = 3;

		/**
		 * 客户订单号
		 */
		public static final int CUST = 4;

		/**
		 * 其它
		 */
		public static final int OTHER = 5;

		/**
		 * 客户退货单号
		 */
		public static final int RMA = 6;

	}

	/**
	 * 存储柜控制类型
	 *
	 */
	public static final class SwhOpType {
		/**
		 * 开仓
		 */
		public static final int IN = 1;

		/**
		 * 关仓
		 */
		public static final int OFF = 2;

		/**
		 * 清料槽全部
		 */
		public static final int CLEAN_ALL_STORELOC = 3;

		/**
		 * 清料槽指定料槽 in序号中
		 */
		public static final int CLEAN_POINT_STORELOC = 4;

		/**
		 * 获取所有料槽信息
		 */
		public static final int GET_ALL_STORELOC_INFO = 5;

		/**
		 * 获取指定料槽信息in序号中
		 */
		public static final int GET_POINT_STORELOC_INFO = 6;

		/**
		 * 测试灯，in序号中，out灯色值
		 */
		public static final int TEST = 7;

		/**
		 * 盘点，指定料槽 in序号中 out序号中物料数量
		 */
		public static final int INSPECT = 8;

		/**
		 * 联机开仓
		 */
		public static final int ONLINE_IN = 9;

		/**
		 * 联机关仓
		 */
		public static final int ONLINE_OFF = 10;
	}

	/**
	 * IMS线上料柜通讯执行状态
	 *
	 */
	public static final class ExecStatus {
		/**
		 * 未处理
		 */
		public static final int TO_BE_PROCESSED = 0;

		/**
		 * 合格
		 */
		public static final int OK = 1;

		/**
		 * 警告
		 */
		public static final int WARNING = 2;

		/**
		 * 取消操作
		 */
		public static final int CANCLE_OPERATE = 3;

		/**
		 * 取消失败
		 */
		public static final int CANCLE_FAILED = 4;

		/**
		 * 取消成功
		 */
		public static final int CANCLE_SUCCESS = 5;

		/**
		 * 有料
		 */
		public static final int IN_HAS_MTRL = 6;

		/**
		 * 无料
		 */
		public static final int OFF_NOT_MTRL = 7;

	}

	/**
	 * 入库检验状态
	 *
	 */
	public static final class QcScfmStat {
		/**
		 * 未知
		 */
		public static final int UNKNOWN = 0;

		/**
		 * 确认入库
		 */
		public static final int STORAGE = 1;

		/**
		 * 确认拒收
		 */
		public static final int REJECTION = 2;

		/**
		 * 确认报废
		 */
		public static final int SCRAP = 3;

		/**
		 * 标本转送
		 */
		public static final int SPECIMEN = 4;
	}

	/**
	 * 单据确认选项名称
	 *
	 */
	public static final class ConfirmName {
		/**
		 * The Java field name and the string value are independent. Callers receive only the
		 * literal, inlined when they are compiled. Renaming a field changes nothing at run time,
		 * but editing a literal changes the key every recompiled caller uses.
		 */
		public static final String CONFIRM_ALLOW_OVER_EXPDATE = "confirm_allow_over_expdate";
		public static final String CONFIRM_ALLOW_OVER_MAX_STOCK = "confirm_allow_over_max_stock";
		public static final String CONFIRM_ALLOW_RC = "confirm_allow_rc";
		public static final String CONFIRM_RO_SUP = "confirm_ro_sup";
		public static final String CONFIRM_RO_SUP_BOX = "confirm_ro_sup_box";
		public static final String CONFIRM_MSD_CLEAR_BTM = "confirm_msd_clear_btm";
		public static final String CONFIRM_ALLOT_PACK = "confirm_allot_pact";
		public static final String CONFIRM_UNLOCK_DOC = "confirm_unlock_doc";
	}

	/**
	 * ims出库分类类型
	 *
	 */
	public static final class PmnType {

		/**
		 * 产能出库
		 */
		public final static int MN_PROD = 1;
		/**
		 * 其他出库
		 */
		public final static int MN_OTHER = 2;
		/**
		 * 不良品再利用出库
		 */
		public final static int MN_BAD = 3;
		/**
		 * 供应商退货出库
		 */
		public final static int MN_SUP = 4;
		/**
		 * 材料报废出库
		 */
		public final static int MN_SCRAP = 5;
		/**
		 * 客户推出库
		 */
		public final static int MN_DEFINE = 6;

		/**
		 * Values 1 through 7 run without a gap, then the list jumps to 11 for MN_PRODUCT_OUT. A
		 * range check over this class cannot assume the codes are contiguous; a test such as value
		 * < 8 would leave out 11.
		 */
		public final static int MN_RRC = 7;

		/**
		 * 成品备件出库
		 */
		public final static int MN_PRODUCT_OUT = 11;

	}

	/**
	 * IMS分配单推荐类型 1：仅分配一条 2：多条 3：塔位|料位 4：ctu 5:有效期 6:mock
	 *
	 */
	public final static class RecommendType {
		/**
		 * These are single-value codes, not bit flags. TOWER_OR_LS is 3 in its own right, not ONE
		 * plus LIST (1 + 2), so a combination of recommend types cannot be expressed by adding
		 * values.
		 */
		public final static int ONE = 1;
		public final static int LIST = 2;
		public final static int TOWER_OR_LS = 3;
		public final static int CTU = 4;
		public final static int VALID = 5;
		public static final int MOCK = 6;
	}

	/**
	 * IMS分配单配发状态 0:未配发 1:配发中 2:配发完毕
	 *
	 */
	public final static class PmnMpStat {
		/**
		 * Zero is a real state here (not yet dispatched). An int field left at Java's default of 0
		 * therefore already reads as NOT, not as an unknown value.
		 */
		public final static int NOT = 0;
		public final static int OUTING = 1;
		public final static int SUCCESS = 2;
	}

	/**
	 * 事务点 0:非事务点 1:仅扁平|lotno|项目机种 2:lotno+mtrl 3:mtrl
	 *
	 */
	public final static class PtmOppt {
		/**
		 * Zero means "not a transaction point", so an uninitialised int reads as NOT_POINT.
		 * LOTNO_SKU (2) is its own code for the lot-plus-material pairing, not the sum of LOTNO
		 * and SKU (1 + 3 = 4).
		 */
		public final static int NOT_POINT = 0;
		public final static int LOTNO = 1;
		public final static int LOTNO_SKU = 2;
		public final static int SKU = 3;
	}

	/**
	 * 出库单审核状态：0：创建 1：提交 2：审核 3：结单
	 *
	 */
	public final static class PmnAuditStat {
		/**
		 * Same four numbers as RoAuditStat and BrwAuditStat: 0 created, 1 submitted, 2 checked, 3
		 * closed. Here the numeric order matches the listed workflow order, so stat >= CHECKED
		 * holds for checked and closed only. WmsAuditStat and DisassyAuditStat number the same
		 * states differently.
		 */
		public final static int ING = 0;
		public final static int SUBMITTED = 1;
		public final static int CHECKED = 2;
		public final static int CLOSED = 3;
	}

	/**
	 * 先进先出参数
	 */
	public static final class FlRule {
		// 先进先出
		public final static int FIFO = 1;
		// 后进先出
		public final static int LIFO = 2;
		// 不受控制
		public final static int NOT_CONTROL = 3;
	}

	/**
	 * 出库出入库分类类型
	 *
	 */
	public static final class PmnIoType {
		/**
		 * 分配指定物料包装 出库ProdSet cmnSet
		 */
		public final static int OUT = 1;
		/**
		 * 分配指定物料包装 入库ProdSet cmnSet
		 */
		public final static int IN = 2;
	}

	/**
	 * 出库扫描层来源 1:手持(PDA) 2:第三方(WCS)
	 *
	 */
	public final static class PmnSrcType {
		/**
		 * 手持(PDA)
		 */
		public final static int HANDLE = 1;
		/**
		 * 第三方(WCS)
		 */
		public final static int THIRD = 2;
	}

	/**
	 * 入库检验分类
	 *
	 */
	public final static class ScfmClass {

		/**
		 * 按扫描lpn|mtrl打印所有|不良品 1:全部 2:不良品
		 */
		public final static int ALL = 1;
		/**
		 * Pairs with ALL = 1 above. Only these two values exist, so any other number read into
		 * this field matches neither constant.
		 */
		public final static int BADNESS_CONFIRMATION = 2;
	}

	/**
	 * 入库类型
	 *
	 */
	public final static class ScfmType {

		/**
		 * 入库单 1:来料入库 2:生产入库 3:退料入库
		 */
		public final static int LNCOMING_STORAGE = 1;
		/**
		 * Together with LNCOMING_STORAGE these are the three receipt kinds listed in that member's
		 * comment. Numbering starts at 1, so 0 matches none of them.
		 */
		public final static int PROD_STORAGE = 2;
		public final static int RETURN_MATERIAL_STORAGE = 3;
	}

	/**
	 * 入库单查询框选项
	 */
	public final static class ScfmFlType {
		/**
		 * Each even option adds the purchase-order lookup to the odd option just before it: 2 is
		 * option 1 plus purchase orders, and 4 is option 3 plus purchase orders. MTRL at 5 has no
		 * such partner.
		 */
		public static final int MN = 1;// 入库单
		public static final int MN_AND_ON = 2;// 入库单和采购单
		public static final int LPN = 3;// 扫描层
		public static final int LPN_AND_ON = 4;// 扫描层和采购单
		public static final int MTRL = 5;// 物料
	}
	public final static class FinaceType {
		/**
		 * DEFAULT and POINT_DATE_START_TRADE are both 1, so a comparison against either matches
		 * the same value and the two cannot be told apart by number.
		 */
		public final static int DEFAULT = 1;
		/**
		 * 物料交易起始时间点 1:入库检验确认时间 2:入库确认扫描时间
		 */
		public final static int POINT_DATE_START_TRADE = 1;
		/**
		 * 物料交易结束时间点 1:出库检验确认时间 2:出库确认扫描时间
		 */
		public final static int POINT_DATE_END_TRADE = 2;
	}

	/**
	 * 收料类型参数编码
	 *
	 */
	public final static class RoTypePrmCode {
		/**
		 * 收料校验项<br>
		 * 1:供应商编号 2:客户编号 3:ASN单 4:工单 5:部门 6:单据类型 7:项目编码
		 */
		public final static String RO0001 = "ro0001";
		/**
		 * Allowed values for the RO0001 key declared just above. They are consecutive 1 to 7, not
		 * powers of two, so several checks cannot be OR-ed into one int from this set.
		 */
		public final static class Ro0001 {
			public final static int SUP_CODE = 1;// 控制供应商编号是否在供应商编号中不在报错
			public final static int CUST_CODE = 2;// 控制供应商编号是否在客户编号中不在报错
			public final static int ASN = 3;// 控制ASN单是否存在不存在报错
			public final static int MO_CODE = 4;// 控制工单是否在工单档中不存在报错
			public final static int DEPT_CODE = 5;// 控制部门是否在部门档中不存在报错
			public final static int ERP_DOC_TYPE_CODE = 6;// 控制单据类型(采购单)是否存在不存在报错
			public final static int PRO_CODE = 7;// 控制项目编码是否存在（如果项目编码有值）不存在报错
		}

		/**
		 * 收料与检验顺序<br>
		 * 1:先收料，后检查 2:先检查，后收料 <br>
		 * 默认:1
		 */
		public final static String RO0002 = "ro0002";
		/**
		 * Options for RO0002. Each nested RoNNNN class takes its key's name in camel case and
		 * lists that key's values, and sometimes a DEFAULT.
		 */
		public final static class Ro0002 {
			public final static int FIRST_RO_LAST_CHECK = 1;// 先收料，后检查
			public final static int FIST_CHECK_LAST_RO = 2;// 先检查，后收料
			/**
			 * DEFAULT equals FIRST_RO_LAST_CHECK (1), so the default order is receive first,
			 * inspect second.
			 */
			public final static int DEFAULT = 1;// .默认
		}

		/**
		 * 收料时先收类型：<br>
		 * 1:外箱LPN 2:RMA单 3:SN
		 */
		public final static String RO0003 = "ro0003";
		/**
		 * Exactly one first-scan mode applies at a time. The three codes 1 to 3 are exclusive
		 * values, not combinable flags.
		 */
		public final static class Ro0003 {
			public final static int EXT_LPN = 1;// 收料时，先收外箱LPN
			public final static int RMA_CODE = 2;// 收料时，先收RMA单
			public final static int SN = 3;// 收料时，先收SN
		}

		/**
		 * 收货检验方式:<br>
		 * 1:不检查 2:部分检查 3:全部检查
		 * <br>
		 * 默认:1
		 */
		public final static String RO0004 = "ro0004";
		/**
		 * RO0004, RO0005 and RO0006 carry identical option sets with identical numbers, so a value
		 * valid for one key is valid for the others.
		 */
		public final static class Ro0004 {
			/**
			 * DEFAULT and NOT_CHECK are both 1, so falling back to DEFAULT means no inspection.
			 * The values rise with the amount inspected, from none (1) to all (3).
			 */
			public final static int DEFAULT = 1;// 默认
			public final static int NOT_CHECK = 1;// 全都不检查
			public final static int PART_CHECK = 2;// 部分检查
			public final static int ALL_PART = 3;// 全部检查
		}

		/**
		 * 收货检验方式:<br>
		 * 1:不检查 2:部分检查 3:全部检查
		 * <br>
		 * 默认:1
		 */
		public final static String RO0005 = "ro0005";
		/**
		 * Because these are compile-time constants, Ro0005.PART_CHECK and Ro0004.PART_CHECK
		 * compare equal (both 2), even though they belong to different parameters.
		 */
		public final static class Ro0005 {
			public final static int DEFAULT = 1;// 默认
			public final static int NOT_CHECK = 1;// 全都不检查
			public final static int PART_CHECK = 2;// 部分检查
			public final static int ALL_PART = 3;// 全部检查
		}

		/**
		 * 收货检验方式:<br>
		 * 1:不检查 2:部分检查 3:全部检查 <br>
		 * 默认:1
		 */
		public final static String RO0006 = "ro0006";
		/**
		 * As in the two classes above, DEFAULT resolves to 1. An unconfigured RO0006 therefore
		 * falls back to no inspection when DEFAULT is used.
		 */
		public final static class Ro0006 {
			public final static int DEFAULT = 1;// 默认
			public final static int NOT_CHECK = 1;// 全都不检查
			public final static int PART_CHECK = 2;// 部分检查
			public final static int ALL_PART = 3;// 全部检查
		}

		/**
		 * 收货时根据品质状态来自动拆箱：<br>
		 * 1:不控制 2:提示可放行 3:不可放行 <br>
		 * 默认:1
		 */
		public final static String RO0007 = "ro0007";

		/**
		 * Three-level control scale, also used by Ro0008 and Ro0009. 1 lets the receipt pass, 2
		 * warns but lets it pass, and 3 blocks it, so a larger number means stricter handling.
		 */
		public final static class Ro0007 {
			/**
			 * The default here is 1 (no control), whereas Ro0008 and Ro0009 default to 3
			 * (blocking). Using DEFAULT from the wrong class would change the outcome.
			 */
			public final static int DEFAULT = 1;// .默认
			public final static int NOT_CONTROL = 1;// 不受控制
			public final static int TIP_AND_ALLOW = 2;// 提示可放行
			public final static int FORBID = 3;// 不可放行
		}

		/**
		 * 收货模式为外箱收货时，其对应外箱内所有LPN的来料及报检日期都必须相同，否则报警<br>
		 * 1:不控制 2:提示可放行 3:不可放行 <br>
		 * 默认:3
		 */
		public final static String RO0008 = "ro0008";

		public final static class Ro0008 {
			/**
			 * DEFAULT equals FORBID (3). With RO0008 left at its default, differing arrival or
			 * inspection dates inside one outer box block the receipt instead of warning.
			 */
			public final static int DEFAULT = 3;// .默认
			public final static int NOT_CONTROL = 1;// 不受控制
			public final static int TIP_AND_ALLOW = 2;// 提示可放行
			public final static int FORBID = 3;// 不可放行
		}

		/**
		 * 收货模式为外箱收货时，其对应外箱内所有LPN的厂商批次都必须相同，否者报警<br>
		 * 1:不控制 2:提示可放行 3:不可放行 <br>
		 * 默认:3
		 */
		public final static String RO0009 = "ro0009";
		public final static class Ro0009 {
			/**
			 * Also defaults to FORBID (3). Differing supplier lots inside one outer box block the
			 * receipt unless RO0009 is set to 1 or 2.
			 */
			public final static int DEFAULT = 3;// .默认
			public final static int NOT_CONTROL = 1;// 不受控制
			public final static int TIP_AND_ALLOW = 2;// 提示可放行
			public final static int FORBID = 3;// 不可放行
		}

		/**
		 * 供应商收货检验时拉动批次产生：<br>
		 * 1:整批收集形成实物批次 2:一个箱码或SN产生一个批次 <br>
		 * 默认:1
		 */
		public final static String RO0010 = "ro0010";

		public final static class Ro0010 {
			/**
			 * DEFAULT equals COLLECT (1), so the whole lot forms one physical batch unless RO0010
			 * is 2, which makes a batch per box code or SN.
			 */
			public final static int DEFAULT = 1;// .默认
			public final static int COLLECT = 1;// 整批收集形成实物批次
			public final static int AUTO_CREATE = 2;// 一个箱码或SN产生一个批次
		}

		/**
		 * 收货元件LPN不存在时：<br>
		 * 1:注释掉此栏位 2:自动生成LPN进行收货并加入叙述为自动生成(预设选项) 3:提示报错且不允许创建 <br>
		 * 默认:2
		 */
		public final static String RO0011 = "ro0011";

		/**
		 * 良品和不良品混箱收料：<br>
		 * 1:不允许 2:允许以报警的方式进行（提示错误讯息可以放行） 3:允许以拆箱的方式进行
		 */
		public final static String RO0012 = "ro0012";

		public final static class Ro0012 {
			/**
			 * DEFAULT equals FORBID (1). Mixed good and defective items in one box are refused
			 * unless RO0012 is set to 2 or 3.
			 */
			public final static int DEFAULT = 1;
			public final static int FORBID = 1;// 不允许
			/**
			 * Value 2 is option 2 of the RO0012 comment: the mixed box is received with a warning
			 * that may be passed.
			 */
			public final static int GOOD_AND_BAD_MERGE = 2;
			/**
			 * Value 3 is option 3 of the RO0012 comment: the mixed box is received by splitting
			 * it.
			 */
			public final static int GOOD_AND_BAD_SPLIT = 3;
		}

		/**
		 * 收料控制维度<br>
		 * 0:不允许 1:物料 2:物料+批次 3:物料+SKU 4:物料+批次+SKU <br>
		 * 默认:1
		 */
		public final static String RO0013 = "ro0013";
		/**
		 * The only RoNNNN option set that starts at 0. FORBID is 0, so an int left at Java's
		 * default reads as "not allowed" rather than as DEFAULT.
		 */
		public final static class Ro0013 {
			/**
			 * DEFAULT is 1, which is control by material alone (MTRL).
			 */
			public final static int DEFAULT = 1;
			public final static int FORBID = 0;// 不允许
			public final static int MTRL = 1;
			public final static int MTRL_LOTNO = 2;
			public final static int MTRL_SKU = 3;
			/**
			 * Codes 2 to 4 add lot, SKU, or both to the material key. 4 is its own code for
			 * material plus lot plus SKU, not the sum of 2 and 3.
			 */
			public final static int MTRL_LOTNO_SKU = 4;
		}

		/**
		 * 收料单禁止进入队列<br>
		 * 1:禁止进入收料队列（延迟收料） 2:禁止进入检验队列（等待入库检验确认） 3:禁止进入试单队列（等待入库试单）
		 */
		public final static String RO0014 = "ro0014";
		/**
		 * Each value blocks exactly one queue. The three are exclusive codes 1 to 3, not flags, so
		 * blocking two queues at once cannot be written as a single value from this set.
		 */
		public final static class Ro0014 {
			/**
			 * 禁止进入收料队列（延迟收料）
			 */
			public final static int FORBID_RO_QUEUE = 1;
			/**
			 * 禁止进入检验队列（等待入库检验确认）
			 */
			public final static int FORBID_CHECK_QUEUE = 2;
			/**
			 * 禁止进入试单队列（等待入库试单）
			 */
			public final static int FORBID_SCFM_QUEUE = 3;

		}

		/**
		 * 收料Mtrl及厂商批次是否都必须要相同<br>
		 * 1:不管相同不相同，使用批次形成收料明细方式（预设选项） 2:要求Mtrl及厂商批次都要相同，使用料主键形成收料明细方式 <br>
		 * 默认:1
		 */
		public final static String RO0015 = "ro0015";

		public final static class Ro0015 {
			/**
			 * DEFAULT equals STORE (1): receipt lines are formed by batch whether or not material
			 * and supplier lot match.
			 */
			public final static int DEFAULT = 1;// .默认
			public final static int STORE = 1;// 不管相同不相同，使用批次形成收料明细方式（预设选项）
			/**
			 * Value 2 is option 2 of the RO0015 comment: material and supplier lot must match, and
			 * receipt lines are keyed by the material key.
			 */
			public final static int FIRST_IN_AND_TO_MO = 2;// 要求Mtrl及厂商批次都要相同，使用料主键形成收料明细方式
		}

		/**
		 * 收料参考单据<br>
		 * 1:采购单号
		 */
		public final static String RO0016 = "ro0016";

		/**
		 * Only one reference document type is declared, so 1 (purchase order number) is the sole
		 * defined value for RO0016.
		 */
		public final static class Ro0016 {
			/**
			 * POCODE
			 */
			public final static int PO_CODE = 1;
		}

		/**
		 * 供应商来料状态<br>
		 * 供应商来料当日都会进行短期审核，当收货时系统判定该材料已经短期过期时，根据你所选择的选项进行报警处理？<br>
		 * 
		 * <pre>
		 *  1:不控制 
		 *  2:已审核，判断本次可收材料是否短期过期，若未过期放行，若已过期且客户料号及厂商料号都相同时，是否短期都相同，若是不放行，若否放行(循环依次处理直至可放行) 
		 * </pre>
		 * 
		 * 默认:1<b/>
		 * 说明:未控制短期可收天数，将无法收料
		 */
		public final static String RO0017 = "ro0017";
		public final static class Ro0017 {
			/**
			 * DEFAULT equals NO_CONTROL (1), so with the default the short-term expiry check
			 * described for RO0017 is not applied.
			 */
			public final static int DEFAULT = 1;// 默认
			/**
			 * 不控制
			 */
			public final static int NO_CONTROL = 1;
			/**
			 * 已审核
			 */
			public final static int AUDITED_ALLOW_RO = 2;

		}

		/**
		 * 收料队列编码
		 */
		public final static String RO0100 = "ro0100";
		/**
		 * Keys RO0100 to RO0145 come in pairs: each even key holds a queue code and the next odd
		 * key holds that queue's display name, each with a DEFAULT. Code prefixes are WMSRCV for
		 * receiving, WMSQMS for inspection and WMSCFM for confirmation, each followed by a
		 * three-digit sequence.
		 */
		public final static class Ro0100 {
			/**
			 * Default code of the ordinary receiving queue. The spare-parts receiving queue in
			 * RO0102 takes the next number, 002.
			 */
			public final static String DEFAULT = "WMSRCV001";// 默认
		}

		/**
		 * 收料队列名称
		 */
		public final static String RO0101 = "ro0101";
		/**
		 * Display-name partner of RO0100. The DEFAULT is non-ASCII text in a Java string literal,
		 * so the source must be compiled with the encoding it was saved in, or the compiled name
		 * is garbled.
		 */
		public final static class Ro0101 {
			public final static String DEFAULT = "收料";// 默认
		}

		/**
		 * 备品收料队列编码
		 */
		public final static String RO0102 = "ro0102";
		/**
		 * Spare-parts receiving queue code. It ends in 002, after RO0100's 001.
		 */
		public final static class Ro0102 {
			public final static String DEFAULT = "WMSRCV002";// 默认
		}

		/**
		 * 备品收料队列名称
		 */
		public final static String RO0103 = "ro0103";
		/**
		 * Name partner of RO0102, the key just before it.
		 */
		public final static class Ro0103 {
			public final static String DEFAULT = "备品收料";// 默认
		}

		/**
		 * 收料检验队列编码
		 */
		public final static String RO0104 = "ro0104";
		/**
		 * Inspection queues start here at WMSQMS001. Ordinary and spare-parts variants alternate,
		 * and the sequence number is (key − 104) / 2 + 1; for RO0104 that is (104 − 104) / 2 + 1 =
		 * 1.
		 */
		public final static class Ro0104 {
			public final static String DEFAULT = "WMSQMS001";// 默认
		}

		/**
		 * 收料检验队列名称
		 */
		public final static String RO0105 = "ro0105";
		/**
		 * Name key = code key + 1: RO0105 names the queue coded by RO0104.
		 */
		public final static class Ro0105 {
			public final static String DEFAULT = "收料检验";// 默认
		}

		/**
		 * 备品收料检验队列编码
		 */
		public final static String RO0106 = "ro0106";
		/**
		 * Spare-parts inspection: (106 − 104) / 2 + 1 = 2, giving WMSQMS002.
		 */
		public final static class Ro0106 {
			public final static String DEFAULT = "WMSQMS002";// 默认
		}

		/**
		 * 备品收料检验队列名称
		 */
		public final static String RO0107 = "ro0107";
		public final static class Ro0107 {
			public final static String DEFAULT = "备品收料检验";// 默认
		}

		/**
		 * 不良品收料检验队列编码
		 */
		public final static String RO0108 = "ro0108";
		/**
		 * Defective-goods inspection: (108 − 104) / 2 + 1 = 3, giving WMSQMS003.
		 */
		public final static class Ro0108 {
			public final static String DEFAULT = "WMSQMS003";// 默认
		}

		/**
		 * 不良品收料检验队列名称
		 */
		public final static String RO0109 = "ro0109";
		/**
		 * Name partner of RO0108.
		 */
		public final static class Ro0109 {
			public final static String DEFAULT = "不良品收料检验";// 默认
		}

		/**
		 * 备品不良收料检验队列编码
		 */
		public final static String RO0110 = "ro0110";
		/**
		 * Spare-parts defective inspection: (110 − 104) / 2 + 1 = 4, giving WMSQMS004.
		 */
		public final static class Ro0110 {
			public final static String DEFAULT = "WMSQMS004";// 默认
		}

		/**
		 * 备品不良收料检验队列名称
		 */
		public final static String RO0111 = "ro0111";
		public final static class Ro0111 {
			public final static String DEFAULT = "备品不良收料检验";// 默认
		}

		/**
		 * 报废品收料检验队列编码
		 */
		public final static String RO0112 = "ro0112";
		/**
		 * Scrap inspection, the fifth pair: (112 − 104) / 2 + 1 = 5, giving WMSQMS005.
		 */
		public final static class Ro0112 {
			public final static String DEFAULT = "WMSQMS005";// 默认
		}

		/**
		 * 报废品收料检验队列名称
		 */
		public final static String RO0113 = "ro0113";
		public final static class Ro0113 {
			public final static String DEFAULT = "报废品收料检验";// 默认
		}

		/**
		 * 备品报废收料检验队列编码
		 */
		public final static String RO0114 = "ro0114";
		/**
		 * Spare-parts scrap inspection: (114 − 104) / 2 + 1 = 6, giving WMSQMS006.
		 */
		public final static class Ro0114 {
			public final static String DEFAULT = "WMSQMS006";// 默认
		}

		/**
		 * 备品报废收料检验队列名称
		 */
		public final static String RO0115 = "ro0115";
		public final static class Ro0115 {
			public final static String DEFAULT = "备品报废收料检验";// 默认
		}

		/**
		 * 拒收品收料检验队列编码
		 */
		public final static String RO0116 = "ro0116";
		/**
		 * Rejected-goods inspection: (116 − 104) / 2 + 1 = 7, giving WMSQMS007.
		 */
		public final static class Ro0116 {
			public final static String DEFAULT = "WMSQMS007";// 默认
		}

		/**
		 * 拒收品收料检验队列名称
		 */
		public final static String RO0117 = "ro0117";
		public final static class Ro0117 {
			public final static String DEFAULT = "拒收品收料检验";// 默认
		}

		/**
		 * 备品拒收收料检验队列编码
		 */
		public final static String RO0118 = "ro0118";
		/**
		 * Spare-parts rejected inspection: (118 − 104) / 2 + 1 = 8, giving WMSQMS008.
		 */
		public final static class Ro0118 {
			public final static String DEFAULT = "WMSQMS008";// 默认
		}

		/**
		 * 备品拒收收料检验队列名称
		 */
		public final static String RO0119 = "ro0119";
		public final static class Ro0119 {
			public final static String DEFAULT = "备品拒收收料检验";// 默认
		}

		/**
		 * 检验过程报废收料检验队列编码
		 */
		public final static String RO0120 = "ro0120";
		/**
		 * Scrapped-during-inspection queue: (120 − 104) / 2 + 1 = 9, giving WMSQMS009.
		 */
		public final static class Ro0120 {
			public final static String DEFAULT = "WMSQMS009";// 默认
		}

		/**
		 * 检验过程报废收料检验队列名称
		 */
		public final static String RO0121 = "ro0121";
		public final static class Ro0121 {
			public final static String DEFAULT = "检验过程报废收料检验";// 默认
		}

		/**
		 * 备品检验过程报废收料检验队列编码
		 */
		public final static String RO0122 = "ro0122";
		/**
		 * Last inspection pair: (122 − 104) / 2 + 1 = 10, giving WMSQMS010. Confirmation queues
		 * begin at the next key.
		 */
		public final static class Ro0122 {
			public final static String DEFAULT = "WMSQMS010";// 默认
		}

		/**
		 * 备品检验过程报废收料检验队列名称
		 */
		public final static String RO0123 = "ro0123";
		public final static class Ro0123 {
			public final static String DEFAULT = "备品检验过程报废收料检验";// 默认
		}

		/**
		 * 收料确认队列编码
		 */
		public final static String RO0124 = "ro0124";
		/**
		 * Confirmation queues repeat the inspection list in the same order under the WMSCFM
		 * prefix, with sequence (key − 124) / 2 + 1. For example, RO0136 (rejected goods) gives
		 * (136 − 124) / 2 + 1 = 7, WMSCFM007.
		 */
		public final static class Ro0124 {
			public final static String DEFAULT = "WMSCFM001";// 默认
		}

		/**
		 * 收料确认队列名称
		 */
		public final static String RO0125 = "ro0125";
		/**
		 * Name key = code key + 1: RO0125 names the queue coded by RO0124.
		 */
		public final static class Ro0125 {
			public final static String DEFAULT = "收料确认";// 默认
		}

		/**
		 * 备品收料确认队列编码
		 */
		public final static String RO0126 = "ro0126";
		/**
		 * Spare-parts confirmation: (126 − 124) / 2 + 1 = 2, giving WMSCFM002.
		 */
		public final static class Ro0126 {
			public final static String DEFAULT = "WMSCFM002";// 默认
		}

		/**
		 * 备品收料确认队列名称
		 */
		public final static String RO0127 = "ro0127";
		public final static class Ro0127 {
			public final static String DEFAULT = "备品收料确认";// 默认
		}

		/**
		 * 不良品收料确认队列编码
		 */
		public final static String RO0128 = "ro0128";
		/**
		 * Defective-goods confirmation: (128 − 124) / 2 + 1 = 3, giving WMSCFM003.
		 */
		public final static class Ro0128 {
			public final static String DEFAULT = "WMSCFM003";// 默认
		}

		/**
		 * 不良品收料确认队列名称
		 */
		public final static String RO0129 = "ro0129";
		public final static class Ro0129 {
			public final static String DEFAULT = "不良品收料确认";// 默认
		}

		/**
		 * 备品不良收料确认队列编码
		 */
		public final static String RO0130 = "ro0130";
		public final static class Ro0130 {
			public final static String DEFAULT = "WMSCFM004";// 默认
		}

		/**
		 * 备品不良收料确认队列名称
		 */
		public final static String RO0131 = "ro0131";
		public final static class Ro0131 {
			public final static String DEFAULT = "备品不良收料确认";// 默认
		}

		/**
		 * 报废品收料确认队列编码
		 */
		public final static String RO0132 = "ro0132";
		/**
		 * Scrap confirmation: (132 − 124) / 2 + 1 = 5, giving WMSCFM005.
		 */
		public final static class Ro0132 {
			public final static String DEFAULT = "WMSCFM005";// 默认
		}

		/**
		 * 报废品收料确认队列名称
		 */
		public final static String RO0133 = "ro0133";
		public final static class Ro0133 {
			public final static String DEFAULT = "报废品收料确认";// 默认
		}

		/**
		 * 备品报废收料确认队列编码
		 */
		public final static String RO0134 = "ro0134";
		public final static class Ro0134 {
			public final static String DEFAULT = "WMSCFM006";// 默认
		}

		/**
		 * 备品报废收料确认队列名称
		 */
		public final static String RO0135 = "ro0135";
		public final static class Ro0135 {
			public final static String DEFAULT = "备品报废收料确认";// 默认
		}

		/**
		 * 拒收品收料确认队列编码
		 */
		public final static String RO0136 = "ro0136";
		/**
		 * Rejected-goods confirmation: (136 − 124) / 2 + 1 = 7, giving WMSCFM007.
		 */
		public final static class Ro0136 {
			public final static String DEFAULT = "WMSCFM007";// 默认
		}

		/**
		 * 拒收品收料确认队列名称
		 */
		public final static String RO0137 = "ro0137";
		public final static class Ro0137 {
			public final static String DEFAULT = "拒收品收料确认";// 默认
		}

		/**
		 * 备品拒收收料确认队列编码
		 */
		public final static String RO0138 = "ro0138";
		public final static class Ro0138 {
			public final static String DEFAULT = "WMSCFM008";// 默认
		}

		/**
		 * 备品拒收收料确认队列名称
		 */
		public final static String RO0139 = "ro0139";
		public final static class Ro0139 {
			public final static String DEFAULT = "备品拒收收料确认";// 默认
		}

		/**
		 * 检验过程报废收料确认队列编码
		 */
		public final static String RO0140 = "ro0140";
		/**
		 * Scrapped-during-inspection confirmation: (140 − 124) / 2 + 1 = 9, giving WMSCFM009.
		 */
		public final static class Ro0140 {
			public final static String DEFAULT = "WMSCFM009";// 默认
		}

		/**
		 * 检验过程报废收料确认队列名称
		 */
		public final static String RO0141 = "ro0141";
		public final static class Ro0141 {
			public final static String DEFAULT = "检验过程报废收料确认";// 默认
		}

		/**
		 * 备品检验过程报废收料确认队列编码
		 */
		public final static String RO0142 = "ro0142";
		public final static class Ro0142 {
			public final static String DEFAULT = "WMSCFM010";// 默认
		}

		/**
		 * 备品检验过程报废收料确认队列名称
		 */
		public final static String RO0143 = "ro0143";
		public final static class Ro0143 {
			public final static String DEFAULT = "备品检验过程报废收料确认";// 默认
		}

		/**
		 * 标本收料确认队列编码
		 */
		public final static String RO0144 = "ro0144";
		/**
		 * Specimen confirmation is an eleventh pair, (144 − 124) / 2 + 1 = 11, giving WMSCFM011.
		 * The inspection list stops at ten pairs and has no specimen queue.
		 */
		public final static class Ro0144 {
			public final static String DEFAULT = "WMSCFM011";// 默认
		}

		/**
		 * 标本收料确认队列名称
		 */
		public final static String RO0145 = "ro0145";
		/**
		 * Final queue key pair. RO0145 is the name partner of RO0144.
		 */
		public final static class Ro0145 {
			public final static String DEFAULT = "标本收料确认";// 默认
		}


	}

	/**
	 *
	 * 描述：属性类型中使用在 ClsOptsDt
	 *
	 */
	public final static class ClsOptsType {
		/**
		 * 品质要求：0 良品 1 不良品
		 */
		public final static int QLTY_STAT = 1;
		/**
		 * 移交生产
		 */
		public final static int IS_RC = 2;
		/**
		 * 是否报废
		 */
		public final static int IS_SCRAP = 3;
		/**
		 * 容许库存数
		 */
		public final static int OVER = 4;
		/**
		 * 最大开封容许控制逾期日
		 */
		public final static int OPEN_OVER = 5;
		/**
		 * 客户校验
		 */
		public final static int CHECK_CUST = 6;
		/**
		 * 供应商校验
		 */
		public final static int CHECK_SUP = 7;
	}

	/**
	 * No 0 state is defined, so an int left at its default of 0 matches neither receiving-status
	 * constant.
	 */
	public final static class RoStat {
		/**
		 * 收料状态：1 收料中
		 */
		public final static int RO_STAT_FAILED = 1;

		/**
		 * 收料状态：2 完成
		 */
		public final static int RO_STAT_SUCCESS = 2;
	}

	/**
	 * 来源类型
	 *
	 */
	public static class RosrcType {
		/**
		 * 收料来源：手持
		 */
		public final static int HANDLE = 1;

		/**
		 * 收料来源：联机打印系统
		 */
		public final static int ON_LINE_LABEL_PRINT_SYSTEM = 2;

		/**
		 * 收料来源：第三方WCS
		 */
		public final static int THIRD = 3;

		/**
		 * 收料来源：生产入库
		 */
		public final static int PRODUCT_IN = 4;

		/**
		 * 收料来源：期初建箱
		 */
		public final static int STORE_INIT = 5;
	}

	/**
	 * 收料检验单审核状态<br>
	 * 0:创建<br>
	 * 1:提交<br>
	 * 2:审核<br>
	 * 3:结单<br>
	 *
	 */
	public static final class RoAuditStat {
		/**
		 * Numbers match PmnAuditStat and BrwAuditStat one for one (0 to 3). WmsAuditStat uses 1
		 * for created and 4 for submitted.
		 */
		public final static int ING = 0;
		public final static int SUBMITTED = 1;
		public final static int CHECKED = 2;
		public final static int CLOSED = 3;
	}

	/**
	 * Same 1-and-2 pair as RoStat, for material receiving status. There is no 0 state.
	 */
	public final static class MtrlRoStat {
		/**
		 * 状态 1 未完成 2 完成
		 */
		public final static int MTRL_RO_STAT_FAILED = 1;
		public final static int MTRL_RO_STAT_SUCCESS = 2;
	}

	/**
	 * 单据检验状态 1未检验 2检验完毕 3部分检验
	 *
	 */
	public final static class SmqcStat {
		/**
		 * PART is 3, numbered after COMPLETE, so the numbers do not follow progress order. A
		 * higher value does not mean more has been inspected.
		 */
		public final static int UNDONE = 1;
		public final static int COMPLETE = 2;
		public final static int PART = 3;
	}

	/**
	 * 箱：来源类型
	 *
	 */
	public static class BoxSrcType {
		/**
		 * 箱：来源：手持
		 */
		public final static int HANDLE = 1;

		/**
		 * 箱：来源：供应商
		 */
		public final static int SUP = 2;

		/**
		 * 箱：来源：第三方WCS
		 */
		public final static int THIRD = 3;

	}

	/**
	 * 描述：收料扫描层类型中使用在 ROLPNSTAT。 RO_LPN_STAT列类型的值。<BR>
	 *
	 */
	public static class RoLpnStat {
		/**
		 * 未知
		 */
		public final static int UNKNOWN = 0;

		/**
		 * 收料
		 */
		public final static int IS_REC = 1;

		/**
		 * 检验
		 */
		public final static int CHECKOUT = 2;

		/**
		 * 待入库
		 */
		public final static int STOCK_WAIT_SCFM = 3;

		/**
		 * 已入库
		 */
		public final static int STOCK_IN_SCFM = 4;

	}

	/**
	 *
	 * 描述：扫描模式中使用在 SCANMODE。 SCAN_MODE列类型的值。<BR>
	 *
	 */
	public static class ScanMode {

		/**
		 * 1 未知
		 */
		public final static int SCAN_MODE_UNKNOWN = 1;

		/**
		 * 2 顺序码模式,例如SN序列号
		 */
		public final static int SCAN_MODE_SEQ_LPN = 2;

		/**
		 * 3 包装条码模式
		 */
		public final static int SCAN_MODE_PACK_LPN = 3;

		/**
		 * 4 物料模式
		 */
		public final static int SCAN_MODE_MTRL = 4;

		/**
		 * 5 ASN模式
		 */
		public final static int SCAN_MODE_ASN = 5;

	}

	/**
	 *
	 * 描述：选择器 SELECTOR_CODE 日历类型，列名 SCHCALTYPE<BR>
	 *
	 */
	public static class SchcalType {

		/**
		 * 假日
		 */
		public final static int HOLIDAY = 1;
		/**
		 * 其它
		 */
		public final static int OTHER = 2;
	}

	/**
	 *
	 * 描述：时效类型属性
	 *
	 */
	public static class TsRejobModel {
		/**
		 * 周期不变
		 */
		public final static int PERIOD_UNCHANGE = 1;
		/**
		 * 周期延迟
		 */
		public final static int PERIOD_DELAY = 2;
	}

	/**
	 * 时效工单类型<br>
	 * 1:周期<br>
	 * 2:自定义<br>
	 * 3:散料<br>
	 *
	 */
	public static class TssType {
		/**
		 * 1:周期
		 */
		public final static int TSS_TYPE_CYCLIC = 1;
		/**
		 * 2:自定义
		 */
		public final static int TSS_TYPE_CUSTOM = 2;
		/**
		 * 3:散料
		 */
		public final static int TSS_TYPE_BULK = 3;
	}

	public static class TssLpOpt {
		public final static int BS_MTRL_MTRL_LEV = 1;
		public final static int BS_MTRL_TYPE_MTRL_TYPE = 2;
		public final static int BS_CUST_CUST_CODE = 3;
	}

	/**
	 * 描述：选择器 SELECTOR_CODE 收料单中 入库分仓<br>
	 * 1:不分配入库<br>
	 * 2:按收料明细入库<br>
	 *
	 */
	public static class DivStore {
		/**
		 * DIV_STORE_BY_ALL (1) is the class comment's no-split option, and DIV_STORE_BY_ALONE (2)
		 * stores by receipt line.
		 */
		public final static int DIV_STORE_BY_ALL = 1;
		public final static int DIV_STORE_BY_ALONE = 2;
	}

	/**
	 * 描述：选择器 SELECTOR_CODE 中 LP类型<br>
	 * 1:可扫层，2:可扫板<br>
	 *
	 */
	public static class LpType {
		/**
		 * DEFAULT (1) is the layer-scan option in the class comment, and RUDE (2) is the
		 * pallet-scan option.
		 */
		public final static int DEFAULT = 1;
		public final static int RUDE = 2;
	}


	/**
	 *
	 * 描述：时效工单类型中使用在 Ts. TS_TYPE列类型的值。<BR>
	 *
	 */
	public static class TsType {
		/**
		 * 1:周期
		 */
		public final static int TS_TYPE_CYCLIC = 1;
		/**
		 * 2:自定义
		 */
		public final static int TS_TYPE_CUSTOM = 2;
		/**
		 * 3:散料
		 */
		public final static int TS_TYPE_BULK = 3;
	}

	/**
	 *
	 * 描述：时效类型中使用在 TsSch. STAT列类型的值。<BR>
	 *
	 */
	public static class TsStat {
		/**
		 * 时效计划 时效开始
		 */
		public final static int TS_STAT_START = 1;

		/**
		 * 时效计划 时效中
		 */
		public final static int TS_STAT_ING = 2;

		/**
		 * 时效计划 时效结束
		 */
		public final static int TS_STAT_OVER = 3;

		/**
		 * 时效计划 平衡期
		 */
		public final static int TS_STAT_EVEN = 4;
	}

	/**
	 * 时效工单类型属性
	 *
	 */
	public static class UnTsType {
		/**
		 * 1:到期未知
		 */
		public final static int UN_TS_TYPE_UNKNOWN = 1;
		/**
		 * 2:到期损耗
		 */
		public final static int UN_TS_TYPE_LOSS = 2;
		/**
		 * 3:到期不处理
		 */
		public final static int UN_TS_TYPE_NOTHING = 3;
	}

	/**
	 * 快保及时性物料状态<br>
	 *
	 */
	public static class TsLpnStat {
		/**
		 * Works as a boolean, 0 for no and 1 for yes, so an int left at its default reads as
		 * TS_LPN_STAT_NO.
		 */
		public final static int TS_LPN_STAT_NO = 0;
		public final static int TS_LPN_STAT_YES = 1;
	}

	/**
	 * 波动状态 0:无 1:有
	 */
	public static class WmsDiffType {
		/**
		 * Same 0/1 boolean shape as TsLpnStat: an unset int reads as no fluctuation.
		 */
		public final static int WMS_DIFF_TYPE_NO = 0;
		public final static int WMS_DIFF_TYPE_YES = 1;
	}

	/**
	 * A 级
	 */
	public static class WmsLevA {
		/**
		 * A is 1, B is 2 and C is 3, each in its own single-member class, so WmsLevA.A < WmsLevB.B
		 * < WmsLevC.C holds numerically.
		 */
		public final static int A = 1;
	}

	/**
	 * B 级
	 */
	public static class WmsLevB {
		public final static int B = 2;
	}

	/**
	 * C 级
	 */
	public static class WmsLevC {
		public final static int C = 3;
	}

	

	/**
	 *
	 * 描述：时效类型属性，列TSLPNMODEL取值范围<BR>
	 *
	 */
	public static class TsLpnModel {
		/**
		 * 未知
		 */
		public final static int TS_LPN_MODEL_UNKNOWN = 0;
		/**
		 * 默认时效
		 */
		public final static int TS_LPN_MODEL_DEFAULT = 1;
		/**
		 * 按数量
		 */
		public final static int TS_LPN_MODEL_NUM = 2;
	}

	/**
	 *
	 * 描述：选择器 SELECTOR_CODE 中 时效执行方式类型<br>
	 * 1:按LPN，2:按FLAT_LOT，3:按PACK_ID<br>
	 *
	 */
	public static class TsWay {
		/**
		 * Matches the class comment's list in order. BY_MTRL_LOT (2) is the entry the comment
		 * calls FLAT_LOT, and BY_PACK (3) is by pack ID.
		 */
		public final static int BY_LPN = 1;
		public final static int BY_MTRL_LOT = 2;
		public final static int BY_PACK = 3;
	}

	/**
	 * 描述：调拨指令中使用在AM.ALLOT_TYPE列类型的值。<BR>
	 *
	 */
	public static class AllotType {
		/**
		 * Two allot types, 1 and 2. There is no 0, so an unset int matches neither.
		 */
		public final static int FINE = 1;
		public final static int BAD = 2;
	}

	/**
	 * 描述：调拨指令中使用在AM.STAT列类型的值。<BR>
	 *
	 */
	public static class AllotStat {
		/**
		 * 未开始
		 */
		public final static int NOT_START = 1;
		/**
		 * 调拨中
		 */
		public final static int ALLOT_IN = 2;

		/**
		 * 完毕
		 */
		public final static int DONE = 3;
	}

	/**
	 * 描述：调拨指令中使用的分配依据。<BR>
	 *
	 */
	public static class AllotOfKey {
		/**
		 * UNKNOWN is 0, so an int left at its default reads as unknown. The usable bases are the
		 * nonzero codes 1 to 3.
		 */
		public final static int UNKNOWN = 0;
		/**
		 * 件数
		 */
		public final static int COUNT = 1;
		public final static int QTY = 2;
		public final static int PERC = 3;
	}

	/**
	 * LPN处理方式： 始发LPN事务处理时机</br>
	 * 1:确认</br>
	 * 2:审核</br>
	 *
	 */
	public static class UnlpnMtrlTran {
		public final static int CONFIRM = 1;
		public final static int AUDIT = 2;
	}

	/**
	 * AM审核状态<br>
	 * 1:创建<br>
	 * 2:审核<br>
	 * 3:结单<br>
	 *
	 */
	public static class AllotAuditStat {
		/**
		 * Three states starting at 1, with no submitted state. CHECKED and CLOSED in PmnAuditStat
		 * share the numbers 2 and 3 used here by AUDIT and CLOSE, but created is 0 there and 1
		 * here.
		 */
		public final static int CREATE = 1;
		public final static int AUDIT = 2;
		public final static int CLOSE = 3;
	}

	/**
	 * AM来源<br>
	 * 1:手工创建<br>
	 * 2:自动创建<br>
	 *
	 */
	public static class AllotSrcType {
		public final static int MANUAL = 1;
		public final static int AUTOMATIC = 2;
	}

	/**
	 * 回温回湿<br>
	 * 状态:<br>
	 * 0:普通状态<br>
	 * 1:回温开始时间<br>
	 * 2:回温结束时间<br>
	 * 3:搅拌开始时间<br>
	 * 4:搅拌结束时间<br>
	 * 5:开包时间<br>
	 * 6:试粘时间<br>
	 * 7:开始使用时间<br>
	 * 8:冻结时间<br>
	 * 9:QA确认时间<br>
	 * 10:已用完的SN<br>
	 * 11:已退库的SN<br>
	 * 
	 *
	 */
	public static class SrStat {
		/**
		 * 普通状态
		 */
		public final static int ORIG = 0;
		
		/**
		 * 回温开始时间
		 */
		public final static int REWARM_START = 1;
		
		/**
		 * 回温结束时间
		 */
		public final static int REWARM_END = 2;
		
		/**
		 * 搅拌开始时间
		 */
		public final static int STIR_START = 3;
		
		/**
		 * 搅拌结束时间
		 */
		public final static int STIR_END = 4;
		
		/**
		 * 开包时间
		 */
		public final static int IS_OPEN = 5;
		
		/**
		 * 试粘时间
		 */
		public final static int STICK_TEST = 6;
		
		/**
		 * 开始使用时间
		 */
		public final static int IS_USE = 7;
		
		/**
		 * 冻结时间
		 */
		public final static int IS_FREEZE = 8;
		
		/**
		 * QA确认时间
		 */
		public final static int IS_CHECK = 9;
		
		/**
		 * 已用完的SN
		 */
		public final static int USE_UP = 10;
		
		/**
		 * 已退库的SN
		 */
		public final static int IS_RETURN = 11;
	}
	/**
	 * 回温回湿盒
	 * 状态：
	 * 1:回温回湿<br>
	 * 2:收料自动回温回湿<br>
	 *
	 */
	public static class HwStat {
		/**
		 * 回温回湿
		 */
		public final static int REWARM_WAIT = 1;
		/**
		 * 收料自动回温回湿
		 */
		public final static int REWARM_AUTO = 2;
	}
	
	
	/**
	 * 关键物料
	 * 1:不良品退料<br>
	 * 2:维修使用单<br>
	 * 3:产品辅料出库<br>
	 * 
	 *
	 */
	public static class AuxType {
		
		/**
		 * REJECTS_RT (1) is the class comment's defective-material return. REPAIR_USE (2) and
		 * PROD_SUPPLY (3) follow that list in order.
		 */
		public final static int REJECTS_RT = 1;
		
		public final static int REPAIR_USE = 2;
		
		public final static int PROD_SUPPLY = 3;
	}
	
	/**
	 * 关键物料
	 * 0:创建<br>
	 * 1:提交<br>
	 * 2:审核<br>
	 * 3:待确认<br>
	 * 4:待催收确认<br>
	 * 5:结单<br>
	 * 
	 *
	 */
	public static class AuxStat {
		/**
		 * Runs 0 to 5. Values 0 to 2 follow the created, submitted, checked pattern of
		 * PmnAuditStat, then 3 and 4 add two confirmation stages. That moves CLOSE to 5, not the 3
		 * that PmnAuditStat uses.
		 */
		public final static int ING = 0;
		
		public final static int SUBMITTED = 1;
		
		public final static int CHECKED = 2;
		
		public final static int TO_BE_CONFIRMED = 3;
		
		public final static int PENDING_CONFIRMATION = 4;
		
		public final static int CLOSE = 5;
	}

	/**
	 * 物料交接类型 0:未交接 1:生产入库与仓库出库
	 *
	 */
	public static class HandoverType {

		/**
		 * 0 means no handover, so an int left at its default reads as NOT_HANDOVER.
		 */
		public final static int NOT_HANDOVER = 0;

		public final static int PRODUCTION_AND_WAREHOUSE = 1;
	}

	/**
	 * 警报日志状态 0:警报发生 1:警报解除
	 *
	 */
	public static class AlarmLogStat {
		/**
		 * 0 is raised and 1 is lifted, so an int left at its default reads as an active alarm.
		 */
		public final static int ALARM_GEN = 0;

		public final static int ALARM_LIFT = 1;
	}

	/**
	 * 分析状态 1:待分析， 2:已分析
	 *
	 */
	public static class AnalyStat {
		/**
		 * 1 pending and 2 finished, with no 0 state. AllocStat below uses the same pattern.
		 */
		public final static int ANALYING = 1;

		public final static int ANALY_FINISH = 2;
	}

	/**
	 * 拣料条件 1:机台在库 2:机台在库 + 产线已领取未使用。 3:机台在库 + 产线已领取未使用 + 备仓在库未领取。
	 * 4:机台在库 + 产线已领取未使用 + 备仓在库未领取 + 采购在途。
	 *
	 */
	public static class MtrlfullCond {
		/**
		 * Each level counts every source of the level below and adds one more, so the numbers grow
		 * with the stock counted. Level 3, for example, counts machine stock, line stock taken but
		 * unused, and spare-warehouse stock not yet taken.
		 */
		public final static int IN_STOCK = 1;

		public final static int IN_STOCK_AND_LINE_REMAIN = 2;

		public final static int IN_STOCK_AND_LINE_REMAIN_AND_READY_STOCK = 3;

		public final static int IN_STOCK_AND_LINE_REMAIN_AND_READY_STOCK_AND_ON_WAY = 4;
	}

	/**
	 * 预投人员条件 1:机台在库 2:机台在库 + 未来机台可上料。 3:机台在库 + 未来机台可上料 + 备仓在库未领取。
	 * 4:机台在库 + 未来机台可上料 + 备仓在库未领取 + 采购在途。
	 *
	 */
	public static class PrefullCond {
		/**
		 * Same cumulative ladder as MtrlfullCond with different sources. Level 4 counts machine
		 * stock, material still loadable on future machines, spare-warehouse stock not yet taken,
		 * and purchases in transit.
		 */
		public final static int IN_STOCK = 1;

		public final static int IN_STOCK_AND_ONLINE = 2;

		public final static int IN_STOCK_AND_ONLINE_AND_PRE_IN_STOCK = 3;

		public final static int IN_STOCK_AND_ONLINE_AND_PRE_IN_STOCK_AND_ON_WAY = 4;
	}

	/**
	 * 是否三方 0:否，1:是
	 */
	public static class ThreeFlag {
		/**
		 * 0/1 flag, so an int left at its default reads as NOT_JOIN, meaning not third-party.
		 */
		public final static int NOT_JOIN = 0;

		public final static int JOIN = 1;
	}

	/**
	 * 分配状态 1:分配中， 2:已分配
	 *
	 */
	public static class AllocStat {
		/**
		 * 1 is allocating and 2 is finished. There is no 0 state.
		 */
		public final static int ALLOCING = 1;

		public final static int ALLOC_FINISH = 2;
	}

	/**
	 * 分析参考单据类型 0:工单 1:调拨单 2:工作计划
	 *
	 */
	public static class AnalyRefType {

		/**
		 * 工单
		 */
		public final static int MO = 0;

		/**
		 * MN出库单
		 */
		public final static int PMN = 1;

		/**
		 * WPLAN工作计划目前使用于无计划工单 使用内部工单投入排程
		 */
		public final static int WPLAN = 2;
	}

	/**
	 * ims线上料
	 */
	public static class OlStat {
		/**
		 * 由线边仓物料对线上料
		 */
		public static final int MP = 1;
		/**
		 * 线上料退库
		 */
		public static final int STAY_BACK = 2;
		/**
		 * 线上料转机器
		 */
		public static final int STAY_CHANGE = 3;
	}

	/**
	 * 波次管理
	 */
	public static class WaveStat {
		/**
		 * 波次未创建拣货单
		 */
		public static final int NOT_PICK_TASK = 0;
		/**
		 * 波次已创建拣货单
		 */
		public static final int ALREADY_PICK_TASK = 1;
	}

	/**
	 * 拣货状态
	 */
	public static class PickStat {
		/**
		 * 未开始拣货
		 */
		public static final int NOT_START = 0;
		/**
		 * 拣货中
		 */
		public static final int PICKING = 1;
		/**
		 * 已拣货完成
		 */
		public static final int FINISH = 2;
	}

	/**
	 * 拣货状态
	 */
	public static class OutPickStat {
		/**
		 * 未开始拣货
		 */
		public static final int NOT_START = 0;
		/**
		 * 拣货中
		 */
		public static final int PICKING = 1;
		/**
		 * 已拣货完成
		 */
		public static final int FINISH = 2;
	}

	/**
	 * 拣货类型
	 */
	public static class PickClass {
		/**
		 * 0 is the unset pick class, so an int left at its default reads as UNKNOWN. The two real
		 * modes are 1 and 2.
		 */
		public static final int UNKNOWN = 0;
		/**
		 * 边拣边配
		 */
		public static final int PIKING_AND_ALLOCATING = 1;
		/**
		 * 先配后拣
		 */
		public static final int FIRST_PICK_AFTER_ALLOCATE = 2;
	}

	/**
	 * 参考单据类型
	 */
	public static class WaveRefType {
		/**
		 * 产能出库
		 */
		public static final int MN_PROD = 1;
		/**
		 * 其他出库
		 */
		public static final int MN_OTHER = 2;
		/**
		 * 不良品再利用出库
		 */
		public static final int MN_BAD = 3;
		/**
		 * 供应商退货出库
		 */
		public static final int MN_SUP_RETURN = 4;
		/**
		 * 材料报废出库
		 */
		public static final int MN_SCRAP = 5;
		/**
		 * 客户推出库
		 */
		public static final int MN_CUSTOM = 6;
		/**
		 * 维修出库
		 */
		public static final int MN_REPAIR = 7;
		/**
		 * 产品备件出库
		 */
		public static final int MN_PROD_SUPPLY = 9;

		/**
		 * 发料设定
		 */
		public static final int MO = 10;

		/**
		 * 产品销售出库设定
		 */
		public static final int MN_PROD_SELL = 11;
	}

	/**
	 * 测试物料品质状态 1:抽检良品 2:抽检不良品 3:全检良品 4:全检不良品
	 *
	 */
	public static class ChgQltyStat {
		/**
		 * Odd values are good and even values are bad. 1–2 are sampling results and 3–4
		 * full-inspection results, so value % 2 == 1 tests "good" and value > 2 tests "full
		 * inspection"; for example, 4 is full-inspection bad.
		 */
		public final static int UNKNOW_GOOD = 1;

		public final static int UNKNOW_BAD = 2;

		public final static int ALL_GOOD = 3;

		public final static int ALL_BAD = 4;
	}

	/**
	 * 测试物料QC状态 1:抽检合格 2:抽检不合格 3:全检合格 4:全检不合格
	 *
	 */
	public static class ChgQctat {
		/**
		 * Same layout as ChgQltyStat: odd values pass, even values fail, and 3–4 are full
		 * inspection. For example, 2 is sampling NG.
		 */
		public final static int UNKNOW_PASS = 1;

		public final static int UNKNOW_NG = 2;

		public final static int ALL_PASS = 3;

		public final static int ALL_NG = 4;
	}

	/**
	 * 料槽测试项目
	 *
	 */
	public final static class TestItems {
		public final static int LIGHT_ON = 1;
		public final static int LIGHT_OFF = 2;

	}

	/**
	 * 料槽测试范围
	 *
	 */
	public final static class TestExtent {
		public final static int SHELF = 1;
		public final static int NOT_EMPTY_STORELOC = 2;
		public final static int EMPTY_STORELOC = 3;
		public final static int STORELOC = 4;

	}

	/**
	 * 料柜操作类型 1:取消报警 2:空料槽 3:异常料号解除 4:按料槽比对 5:连接测试 6:解除警示模式
	 *
	 */
	public final static class InShelfOperaType {
		public final static int CANCEL_ALARM = 1;
		public final static int CLEAR_SHELF = 2;
		public final static int CLEAR_EXCEPTION = 3;
		public final static int COMPARE_STORELOC = 4;
		public final static int TEST_CONNNECT = 5;
		public final static int CANCEL_WARN_MODE = 6;
	}

	/**
	 * 料柜料槽状态 -1:未比对 0:无料 1:有料
	 *
	 */
	public final static class InShelfImsStat {
		/**
		 * Uses -1 for "not compared". An int field's Java default of 0 therefore means "no
		 * material", not "unknown", so a record created before comparison needs NOT_COMPARE set
		 * explicitly.
		 */
		public final static int NOT_COMPARE = -1;
		public final static int NOT_MTRL = 0;
		public final static int HAS_MTRL = 1;
	}

	/**
	 * 料柜料槽状态 -1:未比对 0:无料 1:有料 2:有料 料号相同 3:有料 料号不相同
	 *
	 */
	public final static class InShelfSwhStat {
		/**
		 * Shares -1, 0 and 1 with InShelfImsStat and adds 2 and 3, which split "has material" by
		 * whether the part number matches. A value above 1 from this class has no counterpart in
		 * InShelfImsStat.
		 */
		public final static int NOT_COMPARE = -1;
		public final static int NOT_MTRL = 0;
		public final static int HAS_MTRL = 1;
		public final static int HAS_MTRL_LPNSAME = 2;
		public final static int HAS_MTRL_LPNDIFF = 3;
	}

	/**
	 * pda收料菜单来源 1:LPN收料 2:零料收料 3:箱收料 4:通知单收料 5:期初建箱收料
	 *
	 */
	public static class RoMenuSrc {
		public final static int LPN = 1;
		public final static int MTRL = 2;
		public final static int BOX = 3;
		public final static int ASN = 4;
		public final static int INIT = 5;
	}

	/**
	 * 收料特殊物料跳站控制 0/否 1:PCB 2:MA 3:PCBMA
	 *
	 */
	public static class SkipMtrlSpcl {
		/**
		 * PCB_AND_MA is 3, the sum of PCB (1) and MA (2), so these values also work as bits. (v &
		 * PCB) != 0 is true for 1 and 3, and (v & MA) != 0 is true for 2 and 3.
		 */
		public final static int NO = 0;
		public final static int PCB = 1;
		public final static int MA = 2;
		public final static int PCB_AND_MA = 3;
	}

	/**
	 * 描述:调拨来源区分 是否按照来源类型区分记录料调拨过程信息
	 *
	 */
	public static class SrcAllotType {
		/**
		 * IMS_LOG 来源类型为LPN
		 */
		public final static int ALLOT_BY_LPN = 0;

		/**
		 * IMS_LOG 来源类型为物料
		 */
		public final static int ALLOT_BY_MTRL = 1;

		/**
		 * IMS_LOG 来源类型不为LPN
		 */
		public final static int ALLOTNOT_BY_LPN = 2;

		/**
		 * IMS_LOG 来源类型不为物料
		 */
		public final static int ALLOTNOT_BY_MTRL = 3;

	}

	/**
	 * 描述:物料批次事务归属:lotno_tran_cls 收料模式 RO模式 TS模式
	 *
	 */
	public static class LotnoTranCls {
		/**
		 * 物料批次事务归属:收料模式
		 **/
		public final static int RO = 0;
		/**
		 * 物料批次事务归属:TS模式
		 **/
		public final static int TS = 1;

	}

	/**
	 * 作业状态
	 *
	 */
	public static final class BrwAuditStat {
		/**
		 * Same 0 to 3 numbering as PmnAuditStat and RoAuditStat, so stat >= CHECKED matches
		 * checked and closed.
		 */
		public final static int ING = 0;
		public final static int SUBMITTED = 1;
		public final static int CHECKED = 2;
		public final static int CLOSED = 3;
	}

	/**
	 * 发料状态
	 *
	 */
	public static final class BrwOutStat {
		/**
		 * NOT, PART and SUCCESS rise 0, 1, 2 in that order, unlike SmqcStat, where the partial
		 * state has the highest code.
		 */
		public final static int NOT = 0;
		public final static int PART = 1;
		public final static int SUCCESS = 2;
	}

	/**
	 * 退回状态
	 *
	 */
	public static final class BrwInStat {
		/**
		 * UNKNOWN takes 0, so the three return states start at 1 and an unset int reads as
		 * unknown.
		 */
		public final static int UNKNOWN = 0;
		public final static int NO_RETURN = 1;
		public final static int ING_RETURN = 2;
		public final static int FINISH_RETURN = 3;
	}

	/**
	 * LPN类型
	 *
	 */
	public static final class BrwLpnStat {
		/**
		 * OUT is 0, so an int left at its default reads as OUT rather than RETURN.
		 */
		public final static int OUT = 0;
		public final static int RETURN = 1;
	}

	/**
	 * 换料类型
	 *
	 */
	public static final class ChangeType {
		public final static int ONE_TO_ONE = 1;
		public final static int MANY_TO_ONE = 2;
	}

	/**
	 * 换料状态
	 *
	 */
	public static final class MtrlChangeStat {
		/**
		 * Starts at 1, while LpnChangeStat below uses 0 for not changed. The two classes cannot
		 * share stored numbers.
		 */
		public final static int NOT_CHANGE = 1;
		public final static int CHANGE_ING = 2;
		public final static int CHANGE_CMP = 3;
	}
	
	/**
	 * 换料物料类型
	 *
	 */
	public static final class MtrlChangeType {
		public final static int BEFORE_CHANGE_MTRL = 1;
		public final static int AFTER_CHANGE_MTRL = 2;
	}
	
	/**
	 * LPN换料状态
	 *
	 */
	public static final class LpnChangeStat {
		public final static int NOT_CHANGE = 0;
		public final static int AL_CHANGE = 1;
	}

	/**
	 * 审核状态<br>
	 * 1:创建<br>
	 * 2:审核<br>
	 * 3:结单<br>
	 * 4:提交<br>
	 *
	 */
	public static final class WmsAuditStat {
		/**
		 * SUBMITTED is 4, numbered after CLOSED, so numeric order is not workflow order: stat >=
		 * CHECKED also matches submitted. PmnAuditStat uses 1 for submitted.
		 */
		public final static int MADE = 1;
		public final static int CHECKED = 2;
		public final static int CLOSED = 3;
		public final static int SUBMITTED = 4;
	}
	
	/**
	 * 审核状态<br>
	 * 1:创建<br>
	 * 2:审核<br>
	 * 3:结单<br>
	 * 4:提交<br>
	 *
	 */
	public static final class DisassyAuditStat {
		/**
		 * Same values as WmsAuditStat member for member, including SUBMITTED at 4.
		 */
		public final static int MADE = 1;
		public final static int CHECKED = 2;
		public final static int CLOSED = 3;
		public final static int SUBMITTED = 4;
	}

	/**
	 * 工具拆解状态
	 *
	 */
	public static final class DisassyStat {

		/**
		 * Five states from 1 to 5 with no 0, so an int left at its default matches none of them.
		 */
		public final static int NOT = 1;
		public final static int ING = 2;
		public final static int COMP = 3;
		public final static int SURE_COMP = 4;
		public final static int SEND_QC_COMP = 5;

	}

	/**
	 * LPN打印状态
	 *
	 */
	public static final class PrintStat {
		/**
		 * There is no 0. UN (1) stands apart from the two print states, NOT_PRINT (2) and
		 * ALREADY_PRINT (3).
		 */
		public final static int UN = 1;
		public final static int NOT_PRINT = 2;
		public final static int ALREADY_PRINT = 3;
	}

	/**
	 * 送QC状态
	 *
	 */
	public static final class SendQcStat {
		/**
		 * Four states from 1 to 4. NOT_NEED_CHECK (1) is separate from the other three, NOT_CHECK,
		 * ALREADY_CHECK and ALREADY_TEST, which run 2 to 4.
		 */
		public final static int NOT_NEED_CHECK = 1;
		public final static int NOT_CHECK = 2;
		public final static int ALREADY_CHECK = 3;
		public final static int ALREADY_TEST = 4;
	}

}
