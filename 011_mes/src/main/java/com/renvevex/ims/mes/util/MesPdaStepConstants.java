/*
 * Holds the step id strings that the MES PDA flows use: one nested static class per flow, plus two
 * ids declared directly at the top level. Every field is a public static final String set from a
 * literal, so it is a compile-time constant that the compiler copies into each class that reads
 * it; changing a value means recompiling those callers too. Only the outer class extends
 * PdaConstants, so inherited ids are reached through MesPdaStepConstants and not through a nested
 * class name. Many values repeat across classes, such as "scan_lpn" or "input_qty", so a value
 * alone does not tell which flow it belongs to.
 */
package com.renvevex.ims.mes.util;

import com.renvevex.ims.fa.core.pda.util.PdaConstants;

/**
 * MesPdaStepConstants MES 中 PDA 模块路径step id
*/
public class MesPdaStepConstants extends PdaConstants{
	
	// 选择班组
	public final static String SELECT_ORG_CODE = "select_org_code";
	// 扫描容器
	public final static String SCAN_LPN = "scan_lpn";
	
	/**
	 * Its INPUT_INVENTORY_QTY value "input_inventory_qty" is also the value of the INPUT_INY_QTY
	 * fields in LpnBorrow, UpperFeedByLpn and UpperFeedByMtrl.
	 */
	public final static class OnlineInventory {				// 在线盘点
		
		// 选择工单
		public final static String SELECT_MO							= "select_mo";
		// 物料扫描
		public final static String SCAN_MTRL_CODE						= "scan_mtrl_code";
		// 物料扫描后盘点数量
		public final static String INPUT_INVENTORY_QTY					= "input_inventory_qty";
		// 选择盘点原因
		public final static String SELECT_INVENTORY_REASON_CODE			= "select_inventory_reason_code";
		// 选择合码数据维护界面
		public final static String SELECT_STAY_INVENTORY_DATA_LIST		= "select_stay_inventory_data_list";
	}
	
	/**
	 * Shares the values of SELECT_BACK_MTRL_ROW, INPUT_BACK_QTY and INPUT_NG_ITEM_CODE with
	 * BackProdRawMtrlByMtrl; only this by-LPN class adds SCAN_SN and BUTTON_SN_COLLECT_OK.
	 */
	public final static class BackProdRawMtrlByLpn {
		
		// 选择退料物料行
		public final static String SELECT_BACK_MTRL_ROW		= "select_back_mtrl_row";
		// 输入退料数量
		public final static String INPUT_BACK_QTY			= "input_back_qty";
		// 扫描SN
		public final static String SCAN_SN					= "scan_sn";
		// 录入不良品物料代码
		public final static String INPUT_NG_ITEM_CODE		= "input_ng_item_code";
		// SN收集完成
		public final static String BUTTON_SN_COLLECT_OK		= "button_sn_collect_ok";
	}
	
	public final static class BackProdRawMtrlByMtrl {
		
		// 选择退料条目
		public final static String SELECT_BACK_MTRL_ROW						= "select_back_mtrl_row";
		// 输入退料数量
		public final static String INPUT_BACK_QTY				= "input_back_qty";
		// 输入不良品物料代码
		public final static String INPUT_NG_ITEM_CODE				= "input_ng_item_code";
	}
	
	/**
	 * SELECT_MO here holds "select_mo", as it does in OnlineInventory, TranMtrlQd and
	 * TranMtrlQdByMtrl. ClctMoLbByLpn, MesSimpleLoadMtrl, RegLpnForMo and OnlineStoreOpera use
	 * "select_mo_code" instead, so the two spellings are different ids.
	 */
	public final static class ExceHandle {
		
		// 选择工单
		public final static String SELECT_MO	= "select_mo";
		// 例外列表
		public final static String LIST_EXCE	= "list_exce";
		// 增加例外
		public final static String ADD_EXCE		= "add_exce";
		// 处理例外
		public final static String DEAL_EXCE	= "deal_exce";
	}
	
	/**
	 * SCAN_NEW_LPN holds the same value as LpnBorrow.SCAN_NEW_LPN, while SCAN_OLD_LPN and
	 * PACK_LPN_LIST appear only in this class.
	 */
	public final static class OnLineSplit {
				
		// 扫描原始容器
		public final static String SCAN_OLD_LPN 	= "scan_old_lpn";
		// 扫描目标容器
		public final static String SCAN_NEW_LPN 	= "scan_new_lpn";
		// 添加分批数量
		public final static String INPUT_SPLIT_QTY 	= "input_split_qty";
		// 扫描SN
		public final static String SCAN_SN			= "scan_sn";
		// 携批列表
		public final static String PACK_LPN_LIST	= "pack_lpn_list";
	}
	
	/**
	 * 按物料条码分批
	 */
	public final static class SplitByMtrl {
		
		// 扫描物料条码
		public final static String INPUT_MTRL		= "input_mtrl";
		// 物料分批列表
		public final static String SPLIT_LIST		= "split_list";
		// 分配库存数量录入
		public final static String INPUT_QTY		= "input_qty";
	}
	
	
	/**
	 * Inside this class the plain name SCAN_LPN means its own field, which shadows the outer
	 * SCAN_LPN. Both hold "scan_lpn", so either reference yields the same id; the same holds in
	 * the other nested classes that declare SCAN_LPN.
	 */
	public final static class LpnBorrow{
		
		// 扫描未上位的容器
		public final static String SCAN_LPN 	= "scan_lpn";
		
		// 录入借用数量
		public final static String INPUT_MAIN 	= "input_main";
		
		public final static String INPUT_INY_QTY = "input_inventory_qty";
		// 扫描SN
		public final static String SCAN_SN 	 = "scan_sn";		
		// 选择新的容器
		public final static String SCAN_NEW_LPN = "scan_new_lpn";
	}
	
	public final static class MtrlBorrow{
		
		// 选择来源工单
		public final static String INPUT_SRC_MO 	= "input_src_mo";
		
		// 扫描物料条码
		public final static String INPUT_MTRL 	= "input_mtrl";
		
		// 物料列表
		public final static String MTRL_LIST 	= "mtrl_list";	
		
		// 扫描借用工单条码
		public final static String INPUT_MAIN 	= "input_main";
		
		/**
		 * "input_qty" is also the INPUT_QTY value in SplitByMtrl, TranMtrlQd, TranMtrlQdByMtrl and
		 * OnlineSkuChangeByMtrl.
		 */
		public final static String INPUT_QTY 	 = "input_qty";
	}
	
	public final static class UpperFeedByLpn{
		
		// 扫描工序
		public final static String SCAN_WP_CODE 	= "scan_wp_code";
		
		// 扫描设备
		public final static String SCAN_DEV_CODE 	= "scan_dev_code";
		
		// 扫描站位
		public final static String SCAN_WU_CODE 	= "scan_wu_code";
		
		// 扫描容器
		public final static String SCAN_LPN 	 = "scan_lpn";		
				
		/**
		 * Holds "input_main", the same value as INPUT_MAIN in LpnBorrow, MtrlBorrow and
		 * UpperFeedByMtrl, even though the field comments in those classes describe different
		 * inputs.
		 */
		public final static String INPUT_MAIN 	 = "input_main";
		
		public final static String INPUT_INY_QTY = "input_inventory_qty";
		// 携带容器列表
		public final static String UPPER_FEED_DETAIL = "upper_feed_detail";
	}
	
	/**
	 * SCAN_MTRL_CODE here and in OfflineByMtrl is "scan_mtrl_CODE", with an upper-case suffix.
	 * String.equals treats it as different from OnlineInventory's "scan_mtrl_code". The
	 * work-process, device and station scan ids match those of UpperFeedByLpn.
	 */
	public final static class UpperFeedByMtrl{
		
		// 扫描工序
		public final static String SCAN_WP_CODE 	=  "scan_wp_code";
		
		// 扫描设备
		public final static String SCAN_DEV_CODE 	=  "scan_dev_code";
		
		// 扫描站位
		public final static String SCAN_WU_CODE 	=  "scan_wu_code";
		
		// 扫描条码
		public final static String SCAN_MTRL_CODE 	= "scan_mtrl_CODE";
		
		public final static String INPUT_INY_QTY 	= "input_inventory_qty";
		
		// 携带容器列表
		public final static String UPPER_FEED_DETAIL = "upper_feed_detail";
		
		// 扫描条码上位列表
		public final static String WAIT_FEED_LIST 	= "wait_feed_list";
		
		// 录入工单代码
		public final static String INPUT_MAIN 		= "input_main";
		/**
		 * "input_ld_qty" is used by no other class in this file.
		 */
		public final static String INPUT_LD_QTY 	= "input_ld_qty";
	}
	
	
	public final static class OfflineByMtrl {
		
		// 扫描条码
		public final static String SCAN_MTRL_CODE = "scan_mtrl_CODE";
		
		/**
		 * Same value as UpperFeedByMtrl.WAIT_FEED_LIST.
		 */
		public final static String WAIT_FEED_LIST  = "wait_feed_list";
	
	}
	
	/**
	 * Shares SELECT_MO, SHOW_TO_BE_TRAN_DATA_TABLE, CHOOSE_BS_MN_LPN_ROW, INPUT_QTY and SAVE with
	 * TranMtrlQdByMtrl. The two differ in the scan step: a container plus SN scan here, and a
	 * material code or lot number scan there.
	 */
	public final static class TranMtrlQd {
		
		// 选择工单
		public final static String SELECT_MO												= "select_mo";
		// 截面待转换容器表	
		public final static String SHOW_TO_BE_TRAN_DATA_TABLE								= "show_to_be_tran_data_table";
		// 输入转换容器 
		public final static String SCAN_LPN												    = "scan_lpn";
		// 选择新物料容器信息
		public final static String CHOOSE_BS_MN_LPN_ROW										= "choose_bs_mn_lpn_row";
		// 输入数量
		public final static String INPUT_QTY												= "input_qty";
		// 扫码唯一条码列表
		public final static String SCAN_SN													= "scan_sn";
		// 保存
		public final static String SAVE														= "save";
		
	}
	
	public final static class TranMtrlQdByMtrl {
		
		// 选择工单
		public final static String SELECT_MO								= "select_mo";
		// 截面待转换容器表
		public final static String SHOW_TO_BE_TRAN_DATA_TABLE				= "show_to_be_tran_data_table";
		// 输入条码or批次号
		public final static String SCAN_MTRL_CODE_OR_LOT_NO					= "scan_mtrl_code_or_lot_no";
		// 选择转换物料容器行
		public final static String CHOOSE_BS_MN_LPN_ROW						= "choose_bs_mn_lpn_row";
		// 输入数量
		public final static String INPUT_QTY								= "input_qty"; 
		// 保存统计容器
		public final static String SAVE										= "save"; 		
	}
	
	public final static class OnlineLpnMerge {
		
		// 扫描容器
		public final static String SCAN_LPN 	 = "scan_lpn";
		
		/**
		 * SCAN_LPN_ONE to SCAN_LPN_FIVE each hold a distinct value, and each differs from the
		 * plain SCAN_LPN above.
		 */
		public final static String SCAN_LPN_ONE = "scan_lpn_one";
		
		public final static String SCAN_LPN_TWO = "scan_lpn_two";
		
		public final static String SCAN_LPN_THREE = "scan_lpn_three";
		
		public final static String SCAN_LPN_FOUR = "scan_lpn_four";
		
		public final static String SCAN_LPN_FIVE = "scan_lpn_five";
		
	}
	
	/**
	 * SCANNER_LPN holds "scanner_lpn", not "scan_lpn", so it does not match the SCAN_LPN ids of
	 * other flows.
	 */
	public final static class OnlineSkuChangeByLpn{
		
		// 选择物料
		public final static String SELECT_SKU = "select_sku";
		// 扫描库存容器
		public final static String SCANNER_LPN = "scanner_lpn";
		// 库存容器转变后的详细信息
		public final static String SELECT_DETAIL = "select_detail";
	}
	
	public final static class 	OnlineSkuChangeByMtrl {
		
		// 容器内物料详情
		public final static String	MN_LPN_DETAIL = "mn_lpn_detail";
		// 标物数量
		public final static String	INPUT_QTY		= "input_qty";
	}
	
	public final static class SruseCheck{
		
		// 容器列表
		public final static String 	SHOW_LPN_DT 	= "show_lpn_dt";
		// 扫描容器
		public final static String 	SCAN_LPN		= "scan_lpn";
		// 扫描数量
		public final static String 	SCAN_QTY		= "scan_qty";
		// 容器 回填
		public final static String 	LPN_RE			= "lpn_re";
		
	}
	
	
	/**
	 * SCAN_WP, SCAN_WU and SCAN_ORG carry the same values here as in PostUp. "scan_org" is also
	 * the SCAN_ORG value in PostDown and LpnOffline.
	 */
	public final static class MtoolUp{
		
		// 扫描工步Code
		public final static String SCAN_WP 	 = "scan_wp";
		// 扫描工装Code
		public final static String SCAN_MTOOL = "scan_mtool";
		// 扫描站位Code
		public final static String SCAN_WU = "scan_wu";
		// 扫描设备Code
		public final static String SCAN_DEV = "scan_dev";
		// 扫描班组Code
		public final static String SCAN_ORG = "scan_org";
		// 上位
		public final static String MTOOL_UP_0 = "mtool_up_0";
		/**
		 * MTOOL_UP_0 and MTOOL_UP_1 are two separate ids whose values differ only in the trailing
		 * digit.
		 */
		public final static String MTOOL_UP_1 = "mtool_up_1";
		
		
	}
	
	/**
	 * SCAN_EM matches PostDown.SCAN_EM, while SCAN_OLD_EM and SCAN_POST appear only in this class.
	 */
	public final static class PostUp{
		
		// 扫描工步Code
		public final static String SCAN_WP 	 = "scan_wp";
		// 扫描员工（作业员）Code
		public final static String SCAN_EM = "scan_em";
		//扫描就员工（作业员）Code
		public final static String SCAN_OLD_EM = "scan_old_em";
		//扫描站位Code
		public final static String SCAN_WU = "scan_wu";
		// 扫描岗位Code
		public final static String SCAN_POST = "scan_post";
		// 扫描班组Code
		public final static String SCAN_ORG = "scan_org";
		
	}
	
	public final static class PostDown{
		
		// 选择班组 
		public final static String SCAN_ORG	= "scan_org";
		// 选择员工
		public final static String SCAN_EM = "scan_em";
		
		
	}
	/**
	 * Has a single id, "select_batch", which no other class in this file uses.
	 */
	public final static class PostBatchDown{
		
		// 选择岗位
		public final static String SELECT_BATCH= "select_batch";
		
	}
	public final static class LpnOffline{
		
		// 选择班组
		public final static String SCAN_ORG = "scan_org";
		// 选择物料容器
		public final static String SCAN_LPN = "scan_lpn";
	}
	
	public final static class 	ClctMoLbByLpn {
	
		// 选择工单
		public final static String SELECT_MO_CODE				= "select_mo_code";
		// 收集条码容器条码
		public final static String SCAN_LPN						= "scan_lpn";
		
	}
	
	/**
	 * SCAN_MO holds "scan_mo", unlike the "select_mo" and "select_mo_code" ids of the other
	 * work-order steps. BEFOR_SCAN_MTRL and SCAN_MTRL are separate ids.
	 */
	public final static class 	FeedCharacterConByMtrl{
		
		// 工单条码扫描
		public final static String SCAN_MO					= "scan_mo";
		// 选择详情中的行 
		public final static String SELECT_CHARACTER_DETAIL	= "select_character_detail";
		// 扫描物料条码
		public final static String SCAN_MTRL				= "scan_mtrl";
		/**
		 * 扫描物料前
		 */
		public final static String BEFOR_SCAN_MTRL			= "befor_scan_mtrl";
		/**
		 * 输入扫描结果
		 */
		public final static String SCAN_RESULT				= "scan_result";
	}
	
	/**
	 * NEXT holds "next", the same value as WpclCommonCollect.NEXT.
	 */
	public final static class MesSimpleLoadMtrl{
		
		// 选择工单
		public final static String SELECT_MO_CODE 	= "select_mo_code";
		// 进入扫描
		public final static String NEXT   			= "next";
		// 完成收集
		public final static String COLLECT_END 		= "collect_end";
	}
	
	/**
	 * The six ids here all have distinct values, and only NEXT is shared with another class.
	 */
	public final static class WpclCommonCollect{
		
		// 选择扫描库位库区
		public final static String SELECT_LOC_CODE 	= "select_loc_code";
		
//		下一步
		public final static String NEXT  			= "next";
		
		public final static String BEHAVIOR_CHANGE = "behavior_change";
		
		public final static String AFTER_SCAN_INSTRUCT_BY_API = "after_scan_instruct_by_api";
		
		public final static String BEHAVIOR_RESET = "behavior_reset";
		
		/**
		 * 设备数据分析
		 */
		public final static String DEV_DATA_ANALY = "dev_data_analy";
	}
	
	public final static class RegLpnForMo{
		// 选择工单
		public final static String SELECT_MO_CODE 	= "select_mo_code";
		
		// 选择收集类型
		public final static String SELECT_COLLECT_TYPE 	= "select_collect_type";
		
		// RMA码扫描
		public final static String SCAN_RMA_CODE 	= "scan_rma_code";
		
		// SN条码扫描
		public final static String SCAN_SN 	= "scan_sn";
		
		public final static String INPUT_MTRL_INFO 	= "input_mtrl_info";
		
		/**
		 * Nests its ids one level deeper, so callers reach them as
		 * MesPdaStepConstants.RegLpnForMo.Button.NEW_COLLECT_TYPE. WpOutIssue.Button holds the
		 * same two values, so a button id alone does not tell the two flows apart.
		 */
		public final static class Button{
						
			public final static String NEW_COLLECT_TYPE 	= "new_collect_type";						
			public final static String COLLECT_SN_FINISH 	= "collect_sn_finish";
		}
		
	}
	
	/**
	 * SELECT_ORG_CODE here shadows the top-level constant, which holds the same value, so code
	 * inside or outside this class gets "select_org_code" either way.
	 */
	public final static class OnlineStoreOpera {

		/**
		 * 选择班组
		 */
		public final static String SELECT_ORG_CODE = "select_org_code";
		
		/**
		 * 选择操作类型
		 */
		public final static String SELECT_OPERA_TYPE = "select_opera_type";
		
		/**
		 * 选择操作边
		 */
		public final static String SELECT_OPT_SIDE = "select_opt_side";
		
		/**
		 * 扫描储存区设备
		 */
		public final static String SCAN_SWH_DEV_CODE = "scan_swh_dev_code";
		
		/**
		 * 清空异常
		 */
		public final static String CLEAR_EXCEPTION = "clear_exception";
		
		/**
		 * 选择出库范围
		 */
		public final static String SELECT_OUT_RANGE = "select_out_range";
		
		/**
		 * 选择产线
		 */
		public final static String SELECT_PL_CODE = "select_pl_code";
		
		/**
		 * 选择工单
		 */
		public final static String SELECT_MO_CODE = "select_mo_code";
		
		/**
		 * 选择工序
		 */
		public final static String SELECT_WP_CODE = "select_wp_code";
		
		/**
		 * 选择物料
		 */
		public final static String SELECT_MTRL_CODE = "select_mtrl_code";
		
		/**
		 * 输入出库数量
		 */
		public final static String INPUT_OUT_NUM = "input_out_num";
		
		/**
		 * 扫描到货区设备
		 */
		public final static String SELECT_DEV_CODE = "select_dev_code";
		
		/**
		 * 扫描货区设备
		 */
		public final static String SELECT_SUB_CODE = "select_sub_code";
		
		/**
		 * 扫描货位
		 */
		public final static String SELECT_POS_CODE = "select_pos_code";
		
		/**
		 * 扫描货位操作LPN
		 */
		public final static String SCAN_LPN_IN = "scan_lpn_in";
		
		/**
		 * 选择当前容器数量
		 */
		public final static String SELECT_SHWLOC_SIZE = "select_shwloc_size";
		
		/**
		 * 扫描当前容器LPN
		 */
		public final static String SCAN_LPN_OUT = "select_lpn_out";
		
	}
	/**
	 * SCAN_LB_CODE and INPUT_LACK_QTY have values that no other class in this file uses.
	 */
	public final static class WpOutIssue{
		// 选择到货清单
		public final static String SELECT_BILL 	= "select_bill";
		
		public final static String SCAN_LB_CODE 	= "scan_lb_code";
		
		public final static String INPUT_LACK_QTY 	= "input_lack_qty";
		
		/**
		 * Reached as MesPdaStepConstants.WpOutIssue.Button, separately from RegLpnForMo.Button
		 * even though the strings match.
		 */
		public final static class Button{
						
			public final static String NEW_COLLECT_TYPE 	= "new_collect_type";						
			public final static String COLLECT_SN_FINISH 	= "collect_sn_finish";
		}
		
	}
	
}
