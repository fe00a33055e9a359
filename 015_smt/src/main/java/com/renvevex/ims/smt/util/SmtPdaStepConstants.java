/*
 * Defines the string keys that name the steps of each PDA workflow in the SMT module. Each
 * workflow has its own static nested class, and the outer class adds two keys of its own. Every
 * member is a compile-time String constant, so Java copies its value into each class that reads it
 * when that class is compiled. Changing a value here therefore needs those callers recompiled.
 * Many values repeat across workflows, so a key string by itself does not say which workflow it
 * belongs to. For example, "select_mo_code" appears in EquipManage, FeederFirstAffirm, PcbFeeding,
 * MaFeeding, TrayFeeding, HandPutFeeding, FirstAutoFeeding and ThirdTrayBind.
 */
package com.renvevex.ims.smt.util;

import com.renvevex.ims.fa.core.pda.util.PdaConstants;

/**
 * Because it extends PdaConstants, inherited constants can also be reached through this class
 * name. A field declared here with the same name as one in PdaConstants hides the inherited one.
 */
public class SmtPdaStepConstants extends PdaConstants {
	
	/**
	 * SELECT_ORG_CODE has the same value as MtrlFillUp.SELECT_ORG_CODE. SCAN_LPN has the same
	 * value as the SCAN_LPN key in thirteen workflow classes, from DeliveryCheck and PcbFeeding
	 * through ThirdTrayBind.
	 */
	public final static String SELECT_ORG_CODE = "select_org_code";
	public final static String SCAN_LPN = "scan_lpn";
	
	// 设备资料管理
	public static final class EquipManage {
		/**
		 * Apart from NEW_SILK, every key in this class begins with either "select_" or "scan_".
		 * The three scan keys carrying notes each name a different kind of tooling code.
		 */
		public final static String SELECT_PL_CODE = "select_pl_code";
		public final static String SELECT_MO_CODE = "select_mo_code";
		public final static String SCAN_SCRAPER_CODE = "scan_scraper_code"; // 刮刀
		public final static String SCAN_STEEL_MESH_CODE = "scan_steel_mesh_code"; // 网板
		public final static String SCAN_SPARE_CODE = "scan_spare_code"; // 备品备件
		public final static String NEW_SILK = "new_silk";
		public final static String SCAN_SILK_CODE = "scan_silk_code";
	}
	
	// 备料送达前确认
	public static final class DeliveryCheck {
		public final static String SELECT_SUB_CODE = "select_sub_code";
		public final static String SELECT_CHECK_TABLE = "select_check_table";
		/**
		 * Inside DeliveryCheck, the simple name SCAN_LPN resolves to this field rather than the
		 * outer one, although both hold the same string.
		 */
		public final static String SCAN_LPN = "scan_lpn";
		/**
		 * The same value "scan_feeder_code" is also used by MtrllocCheck.SCAN_FEEDER_CODE and
		 * MtrlFillUp.SCAN_FEEDER_CODE.
		 */
		public final static String SCAN_FEEDER_CODE = "scan_feeder_code";
	}
	
	// 首站确认
	public static final class FeederFirstAffirm {
		public final static String SELECT_MO_CODE = "select_mo_code";
		public final static String SELECT_PRE_MTRL_TABLE = "select_pre_mtrl_table";
		public final static String AFFIRM_MTRL = "affirm_mtrl";
	}
	
	// PCB投料
	public static final class PcbFeeding {
		public final static String SELECT_MO_CODE = "select_mo_code";
		public final static String SCAN_LPN = "scan_lpn";
		public final static String INPUT_QTY = "input_qty";
	}
	
	// MA入仓
	public static final class MaFeeding {
		public final static String SELECT_MO_CODE = "select_mo_code";
		public final static String INPUT_INVENTORY_QTY = "input_inventory_qty";
	}
	
	// 上料核对
	public static final class MtrllocCheck {
		public final static String LOCATION_DETAIL = "location_detail";
		public final static String SCAN_CODE = "scan_code";
		public final static String SCAN_FEEDER_CODE = "scan_feeder_code";
		public final static String SCAN_LPN_QRCODE = "scan_lpn_qrcode";
		public final static String CHECKUP_SCAN_FEEDER_CODE = "checkup_scan_feeder_code";
		/**
		 * This is the only key whose value is upper case. Java string equality is case sensitive,
		 * so this step matches only this exact spelling and not "checkup_scan_pos_code".
		 */
		public final static String CHECKUP_SCAN_POS_CODE = "CHECKUP_SCAN_POS_CODE";
		/**
		 * "end" differs from MtrllocIpqc.SINGLE_END ("single_end"), so the two end keys cannot be
		 * confused by value.
		 */
		public final static String END = "end";
	}
	
	// IPQC首件检验
	public static final class MtrllocIpqc {
		public final static String SELECT_MO = "select_mo";
		public final static String SHOW_POS_DETAILS = "show_pos_details";
		public final static String SCAN_FEEDER_TO_FIND_LPN = "scan_feeder_to_find_lpn";
		public final static String SCAN_LPN = "scan_lpn";
		public final static String SCAN_POS_TO_CHECK = "scan_pos_to_check";
		public final static String SCAN_FEEDER_TO_CHECK = "scan_feeder_to_check";
		public final static String SINGLE_END = "single_end";
	}

	// 其他管理
	public static final class OtherManage {
		public final static String SCAN_LPN = "scan_lpn";
		public final static String LPN_LIST = "lpn_list";
	}
	
	// 整盘借料
	public static final class WholeLpnBorrow {
		/**
		 * WholeLpnBorrow and PartLpnBorrow share their first four keys by both name and value.
		 * Where WholeLpnBorrow ends with SAVE, PartLpnBorrow has SCAN_NEW_LPN instead.
		 */
		public final static String SELECT_POS_CODE_T = "select_pos_code_t";
		public final static String SCAN_LPN = "scan_lpn";
		public final static String INPUT_QTY = "input_qty";
		public final static String SCAN_SN = "scan_sn";
		public final static String SAVE = "save";
	}
	
	// 零星借料
	public static final class PartLpnBorrow {
		public final static String SELECT_POS_CODE_T = "select_pos_code_t";
		public final static String SCAN_LPN = "scan_lpn";
		public final static String INPUT_QTY = "input_qty";
		public final static String SCAN_SN = "scan_sn";
		public final static String SCAN_NEW_LPN = "scan_new_lpn";
	}

	// 备料盘上料
	public static final class TrayFeeding {
		public final static String SELECT_MO_CODE = "select_mo_code";
		public final static String SCAN_LPN = "scan_lpn";
		public final static String INPUT_QTY = "input_qty";
		public final static String SCAN_POS = "scan_pos";
	}
	
	// 转运料（仅转大圆料站、MN料站）
	public static final class TranMtrlQd {
		public final static String SELECT_MO = "select_mo";
		public final static String SHOW_TO_BE_TRAN_DATA_TABLE = "show_to_be_tran_data_table";
		public final static String SCAN_LPN = "scan_lpn";
		public final static String CHOOSE_BS_MN_LPN_ROW = "choose_bs_mn_lpn_row";
		public final static String INPUT_QTY = "input_qty";
		public final static String SCAN_SN = "scan_sn";
		public final static String SAVE = "save";
	}

	// Feeder绑盘
	public static final class FeederBind {
		public final static String SELECT_MO = "select_mo";
		public final static String SHOW_TO_BE_BIND_DATA_TABLE = "show_to_be_bind_data_table";
		public final static String SHOW_LPN_DETAIL_DATA_TABLE = "show_lpn_detail_data_table";
		public final static String SHOW_DIY_POS_CODE_DATA_TABLE = "show_diy_pos_code_data_table";
		public final static String SCAN_LPN = "scan_lpn";
		public final static String SCAN_LPN_BLIND = "scan_lpn_blind";
		public final static String SCAN_FEEDER = "scan_feeder";
	}
	
	// 手放料上料
	public static final class HandPutFeeding {
		public final static String SELECT_MO_CODE = "select_mo_code";
		public final static String SELECT_POS_DETAIL = "select_pos_detail";
		public final static String SHOW_LPN_DETAIL = "show_lpn_detail";
		public final static String SCAN_LPN = "scan_lpn";
		public final static String INPUT_QTY = "input_qty";
		public final static String SCAN_POS = "scan_pos";
	}
	
	// Feeder首次上料
	public static final class FirstFeeding {
		public final static String SELECT_MO = "select_mo"; // 选择生产线体
		public final static String SHOW_POS_CODE_DETAILS_DATA_TABLE = "show_pos_code_details_data_table"; // 本站料号站位预览
		public final static String SCAN_FEEDER_TO_FIND_LPN = "scan_feeder_to_find_lpn"; // 如没有可上料的LPN，需扫描本Lpn对应Feeder以获取待上Lpn列表
		public final static String SCAN_LPN = "scan_lpn"; // 扫描Lpn并获取本Lpn对应Feeder上所有可上料站位并展示(用于拉换线)
		public final static String INPUT_QTY_TO_QD = "input_qty_to_qd"; // 输入未上机数量以正常流程上料
		/**
		 * The same pair of quantity keys, with identical values, recurs in NpmoFirstFeeding and
		 * MtrlFillUp.
		 */
		public final static String INPUT_QTY_TO_WHOLE_BORROW = "input_qty_to_whole_borrow"; // 输入未上机数量以借料流程上料
		public final static String SCAN_FEEDER_TO_BIND = "scan_feeder_to_bind"; // 若Feeder未绑定料盘，则扫描Feeder并输入扣点数后绑定带入的Lpn
		public final static String SCAN_FEEDER_TO_CHECK = "scan_feeder_to_check"; // 扫描Feeder以获取上料对应的Lpn和站位并展示（校验用）
		public final static String SCAN_POS_CODE_TO_CHECK = "scan_pos_code_to_check"; // 扫描站位以获取上料对应的Lpn和Feeder并展示（校验输入）
		public final static String SAVE = "save";
	}
	
	// 非生产机首次上料
	public static final class NpmoFirstFeeding {
		/**
		 * This class matches FirstFeeding key for key up to SCAN_FEEDER_TO_CHECK, with one
		 * exception: its preview key is "show_pos_details", the value MtrllocIpqc also uses. It
		 * has no SCAN_POS_CODE_TO_CHECK or SAVE.
		 */
		public final static String SELECT_MO = "select_mo"; // 选择生产线
		public final static String SHOW_POS_DETAILS = "show_pos_details"; // 本站料号站位预览
		public final static String SCAN_FEEDER_TO_FIND_LPN = "scan_feeder_to_find_lpn"; // 如没有可上料的LPN，需扫描本Lpn对应Feeder以获取待上Lpn列表
		public final static String SCAN_LPN = "scan_lpn"; // 扫描Lpn并获取本Lpn对应Feeder上所有可上料站位并展示(用于拉换线)
		public final static String INPUT_QTY_TO_QD = "input_qty_to_qd"; // 输入未上机数量以正常流程上料
		public final static String INPUT_QTY_TO_WHOLE_BORROW = "input_qty_to_whole_borrow"; // 输入未上机数量以借料流程上料
		public final static String SCAN_FEEDER_TO_BIND = "scan_feeder_to_bind"; // 若Feeder未绑定料盘，则扫描Feeder并输入扣点数后绑定带入的Lpn
		public final static String SCAN_FEEDER_TO_CHECK = "scan_feeder_to_check"; // 扫描Feeder以获取上料对应的Lpn和站位并展示（校验用）
	}
	
	// 补料作业
	public static final class MtrlFillUp {
		/**
		 * This field has the same name and value as the outer SELECT_ORG_CODE. Within MtrlFillUp
		 * it hides that outer field but yields the same string.
		 */
		public final static String SELECT_ORG_CODE = "select_org_code"; // 选择生产线
		public final static String SCAN_OLD_LPN = "scan_old_lpn"; // 扫描旧Lpn，获取站位对应Feeder并展示，以便拉换Feeder
		public final static String SELECTED_SL_POS_CODE = "selected_sl_pos_code"; // 手动选择站位以进行零星借料
		public final static String SCAN_NEW_LPN = "scan_new_lpn"; // 扫描新Lpn需要进行校验（旧Lpn与新Lpn对应料站位置不可相同）
		public final static String INPUT_QTY_TO_QD = "input_qty_to_qd"; // 输入未上机数量以正常流程上料
		public final static String INPUT_QTY_TO_WHOLE_BORROW = "input_qty_to_whole_borrow"; // 输入未上机数量以借料流程上料
		public final static String SCAN_FEEDER_CODE = "scan_feeder_code"; // 扫描Feeder找到上料对应的Lpn和站位来拉换线
		public final static String SCAN_FEEDER_CODE_TO_VALIDATE = "scan_feeder_code_to_validate"; // 校验便用Feeder
		public final static String SCAN_NEXT_FEEDER_CODE = "scan_next_feeder_code"; // 上一个Feeder拆盘，去下一个继续拆
		public final static String SCAN_NEXT_LPN = "scan_next_lpn"; // 上一个Lpn拆完，去下一个继续拆
		public final static String SCAN_NEXT_FEEDER_OR_LPN = "scan_next_feeder_or_lpn"; // 上一个Lpn拆完或对应Feeder拆盘均去下一个继续拆
		public final static String WARNING_SELECT_MO = "warning_select_mo"; // 选择生产线（环境选择弹窗）
		public final static String WARNING_DETAILS_TABLE = "warning_details_table"; // 补料历史预览
		public final static String SAVE = "save"; // 保存
	}
	
	// 自动机首次上料
	public static final class FirstAutoFeeding {
		public final static String SELECT_MO_CODE = "select_mo_code"; // 选择生产线
		public final static String SHOW_LPN_DETAILS = "show_lpn_details"; // 本站料号预览
		public final static String FEEDING = "feeding"; // 扫描离开本步骤记录上料信息
	}
	
	// 第三次绑Tray
	public static final class ThirdTrayBind{
		/**
		 * The first four keys repeat TrayFeeding's four keys by name and value. SCAN_TRAY and the
		 * two start-coordinate inputs are the steps only this class adds.
		 */
		public final static String SELECT_MO_CODE = "select_mo_code";
		public final static String SCAN_LPN = "scan_lpn";
		public final static String INPUT_QTY = "input_qty";
		public final static String SCAN_POS = "scan_pos";
		public final static String SCAN_TRAY = "scan_tray";
		public final static String INPUT_START_X = "input_start_x";
		public final static String INPUT_START_Y = "input_start_y";
	}
}
