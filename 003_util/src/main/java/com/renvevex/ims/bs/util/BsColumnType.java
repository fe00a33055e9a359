/*
 * Holds the platform's fixed codes as static constants: selector code strings, phase parameter
 * keys with their option numbers, and many small nested holders of int or String status and type
 * codes. No method runs here; callers read a value by qualified name, such as
 * BsColumnType.PhasePrmCode.MESP0075 for a key and BsColumnType.PhasePrmCode.Mesp0075.AUTO_ALL for
 * one of its options. CURRENT_VERSION is the only value computed at class load, from
 * CoreUtils.version6_5_0(). Because it comes from a method call it is not a compile-time constant,
 * so callers read it from this class at run time rather than copying it in. The same small numbers
 * recur across holders, so a code has meaning only together with the holder it came from.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.util.CoreUtils;

/**
 * Every code hangs off this final class as a static member. It declares no constructor, so Java
 * supplies a public no-argument one, but an instance holds no fields and gives nothing the static
 * names do not. Nested holders reuse the same small integers under different names. A value read
 * from storage must therefore be compared with constants of the holder that matches the key or
 * column it came from, not with a holder that merely has a similar name.
 */
public final class BsColumnType {

	/** 当前核心版本 */
	public static final String CURRENT_VERSION = CoreUtils.version6_5_0();

	/** 选择器 (Selector) Code */
	public final static class SelectorCode {

		/** 国家： bs_country */
		public static final String BS_COUNTRY = "bs_country";
		/** 物料类型： bs_mtrl_type */
		public static final String BS_MTRL_TYPE = "bs_mtrl_type";
		/** 物料等级： bs_msd_lv */
		public static final String BS_MSD_LV = "bs_msd_lv";
		/** 条码 头 ： bs_code_hd */
		public static final String BS_CODE_HD = "bs_code_hd";
		/** 货币： bs_currency */
		public static final String BS_CURRENCY = "bs_currency";
		/** 标准工时类别 （ SI ） ： bs_msd_si */
		public static final String BS_MSD_SI = "bs_msd_si";
		/** 库房： bs_store */
		public static final String BS_STORE = "bs_store";
		/** PDA 收货主界面选择库房 bs_store_mas_rcv_pda */
		public static final String BS_STORE_MAS_RCV_PDA = "bs_store_mas_rcv_pda";
		/** 名具库房 ： bs_mn_store_code */
		public static final String BS_MN_STORE_CODE = "bs_mn_store_code";
		/** 分区： bs_storesub */
		public static final String BS_STORESUB = "bs_storesub";
		/** 物料料架 ： bs_storerack */
		public static final String BS_STORERACK = "bs_storerack";
		/** 储位： bs_storeloc */
		public static final String BS_STORELOC = "bs_storeloc";
		/** 厂商： bs_mf */
		public static final String BS_MF = "bs_mf";
		/** 客户 头 信息： bs_clt_hd */
		public static final String BS_CLT_HD = "bs_clt_hd";
		/** 型号 （ MODEL ） ： vi_ims_model_column */
		public static final String VI_IMS_MODEL_COLUMN = "vi_ims_model_column";
		/** 产品/模块/组件 类型 ： bs_dev_type */
		public static final String BS_DEV_TYPE = "bs_dev_type";
		/** 产品/组件 型号 选择器 bs_dev_md */
		public static final String BS_DEV_MD = "bs_dev_md";
		/** 产品 型号 （ SMT ） bs_dev_md_smt */
		public static final String BS_DEV_MD_SMT = "bs_dev_md_smt";
		/** 产品/模块/组件 ： bs_dev */
		public static final String BS_DEV = "bs_dev";
		/** 产品 job bs_dev_job */
		public static final String BS_DEV_JOB = "bs_dev_job";
		/** 回焊 ( Reflow ) Code ： bs_heat_code */
		public static final String BS_HEAT_CDOE = "bs_heat_code";
		/** 产品 / 模块/ 组件 （ SMT ） : bs_dev_smt */
		public static final String BS_DEV_SMT = "bs_dev_smt";
		/** 产品 /Copy ： bs_dev_copy */
		public static final String BS_DEV_COPY = "bs_dev_copy";
		/** 产品 Mas ： bs_dev_mas */
		public static final String BS_DEV_MAS = "bs_dev_mas";
		/** 产品 wu ： bs_dev_wu */
		public static final String BS_DEV_WU = "bs_dev_wu";
		/** 工具类型 （ Tool ） bs_mtool_type */
		public static final String BS_MTOOL_TYPE = "bs_mtool_type";
		/** 工具 型号 bs_mtool_md */
		public static final String BS_MTOOL_MD = "bs_mtool_md";
		/** 工具 bs_mtool */
		public static final String BS_MTOOL = "bs_mtool";
		/** ' Pls ' 类型工具 bs_mtool_pls */
		public static final String BS_MTOOL_PLS = "bs_mtool_pls";
		/** 工具 bs_mtool_m */
		public static final String BS_MTOOL_M = "bs_mtool_m";
		/** 钢网 vi_bs_stencil */
		public static final String VI_BS_STENCIL = "vi_bs_stencil";
		/** 刮刀 bs_scraper */
		public static final String BS_SCRAPER = "bs_scraper";
		/** 物料 bs_mtrl */
		public static final String BS_MTRL = "bs_mtrl";
		/** MO 选料 bs_mo_mtrl */
		public static final String BS_MO_MTRL = "bs_mo_mtrl";
		/** 物料 【 保税 】 bs_mtrl_bonded */
		public static final String BS_MTRL_BONDED = "bs_mtrl_bonded";
		/** bs_pt */
		public static final String BS_PT = "bs_pt";
		/** 生产线 bs_pl */
		public static final String BS_PL = "bs_pl";
		/** 生产线 设备 bs_pl_dev_dev_code */
		public static final String BS_PL_DEV_DEV_CODE = "bs_pl_dev_dev_code";
		/** 备品 类别 ( spare ) bs_spare_type */
		public static final String BS_SPARE_TYPE = "bs_spare_type";
		/** 备品 型号 bs_spare_md */
		public static final String BS_SPARE_MD = "bs_spare_md";
		/** 阶段 bs_phase */
		public static final String BS_PHASE = "bs_phase";
		/** 阶段 （ Mas ） bs_phase_mas */
		public static final String BS_PHASE_MAS = "bs_phase_mas";
		/** 客户 Code bs_cust */
		public static final String BS_CUST = "bs_cust";
		/** 供货商 Code bs_sup */
		public static final String BS_SUP = "bs_sup";
		/** 产地 Code bs_gop */
		public static final String BS_GOP = "bs_gop";
		/** 岗位 bs_post */
		public static final String BS_POST = "bs_post";
		/** 岗位 bs_post_parent */
		public static final String BS_POST_PARENT = "bs_post_parent";
		/** 员工 Code bs_emp */
		public static final String BS_EMP = "bs_emp";
		/** 班别 bs_shift */
		public static final String BS_SHIFT = "bs_shift";
		/** 班别 明细 bs_shift_dt */
		public static final String BS_SHIFT_DT = "bs_shift_dt";
		/** 班别 明细 信息 bs_shift_dt_shift_info */
		public static final String BS_SHIFT_DT_SHIFT_INFO = "bs_shift_dt_shift_info";
		/** 转线要求 bs_swh_dmd */
		public static final String BS_SWH_DMD = "bs_swh_dmd";
		/** 选择器 Code selector_code */
		public static final String SELECTOR_CODE = "selector_code";
		/** Cad bs_cad */
		public static final String BS_CAD = "bs_cad";
		/** Cad 点位 bs_cad_point */
		public static final String BS_CAD_POINT = "bs_cad_point";
		/** CAD 点位 位置 bs_cad_point_loc */
		public static final String BS_CAD_POINT_LOC = "bs_cad_point_loc";
		/** bs_imp */
		public static final String BS_IMP = "bs_imp";
		/** 转线 ( 颜色 ) bs_swh_colour */
		public static final String BS_SWH_COLOUR = "bs_swh_colour";
		/** 工序 定义 bs_wu */
		public static final String BS_WU = "bs_wu";
		/** 工序 job bs_wu_job */
		public static final String BS_WU_JOB = "bs_wu_job";
		/** 工序 Mas bs_wu_mas */
		public static final String BS_WU_MAS = "bs_wu_mas";
		/** 站别 工序 bs_wp_wu */
		public static final String BS_WP_WU = "bs_wp_wu";
		/** NG item bs_ng_item */
		public static final String BS_NG_ITEM = "bs_ng_item";
		/** 不良类别 ( NG ) bs_ng_type */
		public static final String BS_NG_TYPE = "bs_ng_type";
		/** 不良代码分类 bs_ng_acc */
		public static final String BS_NG_ACC = "bs_ng_acc";
		/** 标签类型 bs_lbtype */
		public static final String BS_LBTYPE = "bs_lbtype";
		/** bs_mo_lb_stdacc */
		public static final String BS_MO_LB_STDACC = "bs_mo_lb_stdacc";
		/** 检查 位置 bs_inspect_loc */
		public static final String BS_INSPECT_LOC = "bs_inspect_loc";
		/** 站别 （ WP ） bs_wp */
		public static final String BS_WP = "bs_wp";
		/** WP for PCB bs_wp_for_pcb */
		public static final String BS_WP_FOR_PCB = "bs_wp_for_pcb";
		/** bs_prod_sop_wp_bs_wp */
		public static final String BS_PROD_SOP_WP_BS_WP = "bs_prod_sop_wp_bs_wp";
		/** 站别 Mas bs_wp_mas */
		public static final String BS_WP_MAS = "bs_wp_mas";
		/** Heat Code vi_bs_heat_code */
		public static final String VI_BS_HEAT_CODE = "vi_bs_heat_code";
		/** Heat Code bs_heat_code */
		public static final String BS_HEAT_CODE = "bs_heat_code";
		/** 站别 物料 位置 bs_wp_mtrlloc */
		public static final String BS_WP_MTRLLOC = "bs_wp_mtrlloc";
		/** 站别 产品 型号 bs_wp_devmd */
		public static final String BS_WP_DEVMD = "bs_wp_devmd";
		/** 工艺路 bs_tp */
		public static final String BS_TP = "bs_tp";
		/** 工艺路 + 站别 bs_tpwp_wp */
		public static final String BS_TPWP_WP = "bs_tpwp_wp";
		/** 工艺路 站别 Mas bs_tpwp_wp_mas */
		public static final String BS_TPWP_WP_MAS = "bs_tpwp_wp_mas";
		/** 转线 设备 bs_swh_dev */
		public static final String BS_SWH_DEV = "bs_swh_dev";
		/** BOM Code bs_bom */
		public static final String BS_BOM = "bs_bom";
		/** bs_swh_roadway */
		public static final String BS_SWH_ROADWAY = "bs_swh_roadway";
		/** 寿命 bs_sl */
		public static final String BS_SL = "bs_sl";
		/** 寿命 属性 bs_sl_life */
		public static final String BS_SL_LIFE = "bs_sl_life";
		/** 异常 类型 bs_exce_type */
		public static final String BS_EXCE_TYPE = "bs_exce_type";
		/** 异常 模板 bs_exce_template */
		public static final String BS_EXCE_TEMPLATE = "bs_exce_template";
		/** 异常 bs_exce */
		public static final String BS_EXCE = "bs_exce";
		/** 异常 档案 bs_exce_doc */
		public static final String BS_EXCE_DOC = "bs_exce_doc";
		/** 标签 ID 二维码 bs_id_qrcode */
		public static final String BS_ID_QRCODE = "bs_id_qrcode";
		/** 站别 + 岗位 bs_wppost */
		public static final String BS_WPPOST = "bs_wppost";
		/** 站别 岗位 明细 bs_wppost_dt */
		public static final String BS_WPPOST_DT = "bs_wppost_dt";
		/** bs_wrule */
		public static final String BS_WRULE = "bs_wrule";
		/** 批次段定义 bs_lbele */
		public static final String BS_LBELE = "bs_lbele";

		/** wp+mitem bs_wpmtrl */
		public static final String BS_WPMTRL = "bs_wpmtrl";

		/** wp+tool bs_wpmtool */
		public static final String BS_WPMTOOL = "bs_wpmtool";

		/** 产品 vi_bs_prod */
		public static final String VI_BS_PROD = "vi_bs_prod";
		/** 物料 SKU 明细 */
		public static final String BS_MTRL_SKU_DT = "bs_mtrl_sku_dt";
		/** 标签模板 */
		public static final String BS_LABEL_TEMP = "bs_label_temp";
		/** 标签 规则 */
		public static final String BS_LABEL_RULE_HD = "bs_label_rule_hd";
		/** 检验 项目 */
		public static final String BS_ITEM = "bs_item";
		/** 检验 项目 - 工具 */
		public static final String BS_ITEM_TOOL = "bs_item_tool";
		/** 检验 项目 - 方法 */
		public static final String BS_ITEM_METH = "bs_item_meth";
		/** vi_bs_munit */
		public static final String VI_BS_MUNIT = "vi_bs_munit";
		/** vi_bs_spl_tool */
		public static final String VI_BS_SPL_TOOL = "vi_bs_spl_tool";
		/** vi_bs_rp_tool */
		public static final String VI_BS_RP_TOOL = "vi_bs_rp_tool";
		/** vi_bs_rp_meth */
		public static final String VI_BS_RP_METH = "vi_bs_rp_meth";
		/** 线上 调整 Reason */
		public static final String VI_BS_ONLINE_ADJ_REASON = "vi_bs_online_adj_reason";
		/** 借用 原因 */
		public static final String VI_BS_STOCKBRW_REASON = "vi_bs_stockbrw_reason";
		/** bs_fixtp */
		public static final String BS_FIXTP = "bs_fixtp";
		/** bs_lbele_rep */
		public static final String BS_LBELE_REP = "bs_lbele_rep";
		/** SKU 类别 头 */
		public static final String BS_SKU_TYPE_HD = "bs_sku_type_hd";
		/** bs_mpwork_type */
		public static final String BS_MPWORK_TYPE = "bs_mpwork_type";
		/** bs_mpwork */
		public static final String BS_MPWORK = "bs_mpwork";
		/** bs_wpmtool_tp_code */
		public static final String BS_WPMTOOL_TP_CODE = "bs_wpmtool_tp_code";
		/** bs_mo_tp_code */
		public static final String BS_MO_TP_CODE = "bs_mo_tp_code";
		/** bs_wpmtool_tp_code_bom_side */
		public static final String BS_WPMTOOL_TP_CODE_BOM_SIDE = "bs_wpmtool_tp_code_bom_side";
		/** 急料 */
		public static final String BS_URGENT_MTRL = "bs_urgent_mtrl";
		/** bs_wpmtool_wp_code */
		public static final String BS_WPMTOOL_WP_CODE = "bs_wpmtool_wp_code";
		/** 不合并 物料 */
		public static final String BS_NOMERGE_MTRL = "bs_nomerge_mtrl";
		/** AGV RCS */
		public static final String BS_AGV_RCS = "bs_agv_rcs";
		/** 物料 SKU 头 */
		public static final String BS_MTRL_SKU_HD = "bs_mtrl_sku_hd";
		/** bs_workot */
		public static final String BS_WORKOT = "bs_workot";
		/** bs_workot_obj */
		public static final String BS_WORKOT_OBJ = "bs_workot_obj";
		/** bs_worklv */
		public static final String BS_WORKLV = "bs_worklv";
		/** bs_worklv_obj */
		public static final String BS_WORKLV_OBJ = "bs_worklv_obj";
		/** AGV 型号 */
		public static final String BS_AGV_MD = "bs_agv_md";
		/** 物料 SKU 头 （ SKU 群组 ） */
		public static final String BS_MTRL_SKU_HD_FOR_SKU_GRP = "bs_mtrl_sku_hd_for_sku_grp";
		/** AGV 区域 bs_agv_area */
		public static final String BS_AGV_AREA = "bs_agv_area";
		/** AGV 地图 */
		public static final String BS_AGV_MAP = "bs_agv_map";
		/** SKU 群组 */
		public static final String BS_SKU_GRP = "bs_sku_grp";
		/** 库房 功率 未分配 */
		public static final String BS_STORE_POWER_UNASSIGNED = "bs_store_power_unassigned";
		/** 生产线 功率 未分配 */
		public static final String BS_PL_POWER_UNASSIGNED = "bs_pl_power_unassigned";
		/** bs_spl_prj */
		public static final String BS_SPL_PRJ = "bs_spl_prj";
		/** AGV 场景 */
		public static final String BS_AGV_SCENE = "bs_agv_scene";
		/** AGV 场景 配置 */
		public static final String BS_AGV_SCENE_CONFIG = "bs_agv_scene_config";
		/** 标签 池 bs_lbpool */
		public static final String BS_LBPOOL = "bs_lbpool";
		/** AGV lpn 型号 */
		public static final String BS_AGV_LPN_MD = "bs_agv_lpn_md";
		/** AGV 区域 lpn 型号 */
		public static final String BS_AGV_AREA_LPN_MD = "bs_agv_area_lpn_md";
		/** AGV 型号 lpn 型号 */
		public static final String BS_AGV_MD_LPN_MD = "bs_agv_md_lpn_md";
		/** bs_olbrule */
		public static final String BS_OLBRULE = "bs_olbrule";
		/** 标签 规则 */
		public static final String BS_LBRULE = "bs_lbrule";
		/** 标签 规则 bs_lbrule_mesp0081 */
		public static final String BS_LBRULE_MESP0081 = "bs_lbrule_mesp0081";
		/** 点位 信息 */
		public static final String BS_AGV_POINT = "bs_agv_point";
		/** 站点 点位 */
		public static final String BS_AGV_SITE_POINT = "bs_agv_site_point";
		/** 站点 区域 */
		public static final String BS_AGV_SITE_AREA = "bs_agv_site_area";
		/** 升降机 */
		public static final String BS_AGV_LIFT = "bs_agv_lift";
		/** 物料 SKU +Bom 版本 */
		public static final String BS_MTRL_SKU_HD_BOM_VER = "bs_mtrl_sku_hd_bom_ver";
		/** bs_wpmtrl_dt_mtrl_code */
		public static final String BS_WPMTRL_DT_MTRL_CODE = "bs_wpmtrl_dt_mtrl_code";

		/** bs_wpmtool_bom_ver */
		public static final String BS_WPMTOOL_BOM_VER = "bs_wpmtool_bom_ver";
		/** bs_wpmtrl_dt_main_code */
		public static final String BS_WPMTRL_DT_MAIN_CODE = "bs_wpmtrl_dt_main_code";
		/** 标签 类型 bs_pre_lbtype */
		public static final String BS_PRE_LBTYPE = "bs_pre_lbtype";
		/** 工艺路 +wp 参数 */
		public static final String BS_TP_WPPARM = "bs_tp_wpparm";
		/** 站别 工艺路 */
		public static final String BS_WP_TPWP = "bs_wp_tpwp";
		/** 故障 类型 */
		public static final String BS_FAULT_TYPE = "bs_fault_type";
		/** bs_wpmtrl_dt_point_str */
		public static final String BS_WPMTRL_DT_POINT_STR = "bs_wpmtrl_dt_point_str";
		/** 故障 项目 */
		public static final String BS_FAULT_ITEM = "bs_fault_item";
		/** 特殊 标签类型 */
		public static final String BS_LBTYPE_SPCL = "bs_lbtype_spcl";
		/** AGV 拣货台 */
		public static final String BS_AGV_PICKDESK = "bs_agv_pickdesk";
		/** 资源 */
		public static final String BS_RC = "bs_rc";
		/** bs_lbrule_lbrep */
		public static final String BS_LBRULE_LBREP = "bs_lbrule_lbrep";
		/** bs_mo_tpwp_change */
		public static final String BS_MO_TPWP_CHANGE = "bs_mo_tpwp_change";
		/** 工令 工艺路 bs_mo_tpwp */
		public static final String BS_MO_TPWP = "bs_mo_tpwp";
		/** bs_mo_tpwp_mas_s */
		public static final String BS_MO_TPWP_MAS_S = "bs_mo_tpwp_mas_s";
		/** bs_mo_tpwp_mas_mo_job */
		public static final String BS_MO_TPWP_MAS_MO_JOB = "bs_mo_tpwp_mas_mo_job";
		/** bs_mo_tpwp_unique */
		public static final String BS_MO_TPWP_UNIQUE = "bs_mo_tpwp_unique";
		/** 标签 字段 关联 明细 bs_lb_field_rel_dt */
		public static final String BS_LB_FIELD_REL_DT = "bs_lb_field_rel_dt";
		/** 资源 范围 值 bs_rc_range_rc_range_value */
		public static final String BS_RC_RANGE_RC_RANGE_VALUE = "bs_rc_range_rc_range_value";
		/** 批次段 bs_lbele_table */
		public static final String BS_LBELE_TABLE = "bs_lbele_table";
		/** LPN */
		public static final String BS_LPN_REG = "bs_lpn_reg";
		/** 供货商 料号对应 */
		public static final String BS_SUP_MTRLTF = "bs_sup_mtrltf";
		/** 客户 料号对应 */
		public static final String BS_CUST_MTRLTF = "bs_cust_mtrltf";
		/** 厂商 料号对应 */
		public static final String BS_MF_MTRLTF = "bs_mf_mtrltf";
		/** 物料 + BOM 版本 */
		public static final String VI_BS_MTRL_BOMVER = "vi_bs_mtrl_bomver";
		/** 备品 */
		public static final String BS_SPARE = "bs_spare";
		/** 备品 Feeder */
		public static final String BS_SPARE_FEEDER = "bs_spare_feeder";
		/** 备品 型号 Feeder */
		public static final String BS_SPARE_MD_FEEDER = "bs_spare_md_feeder";
		/** 生产 计划 */
		public static final String BS_WPLAN = "bs_wplan";
		/** 生产 计划 bs_mo_pl_sched */
		public static final String BS_MO_PL_SCHED = "bs_mo_pl_sched";
		/** 工令 bs_mo */
		public static final String BS_MO = "bs_mo";
		/** 工令 (mas+pda rcv 使用 ) */
		public static final String BS_MO_MAS_PDA_RCV = "bs_mo_mas_pda_rcv";
		/** bs_mo_complex */
		public static final String BS_MO_COMPLEX = "bs_mo_complex";
		/** bs_mn_mtrl */
		public static final String BS_MN_MTRL = "bs_mn_mtrl";
		/** bs_mn_lpn */
		public static final String BS_MN_LPN = "bs_mn_lpn";
		/** bs_mn_store */
		public static final String BS_MN_STORE = "bs_mn_store";
		/** RMA Data */
		public static final String BS_MO_RMA = "bs_mo_rma";
		/** MO MERGE Data */
		public static final String BS_MO_MERGE = "bs_mo_merge";
		/** 备品 状态 */
		public static final String BS_SPARE_SPARE_STAT = "bs_spare_spare_stat";
		/** 标签 字段 关联 头 */
		public static final String BS_LB_FIELD_REL_HD = "bs_lb_field_rel_hd";
		/** 单据 日志 bs_doc_log */
		public static final String BS_DOC_LOG = "bs_doc_log";
		/** bs_mtrl_scfm_hd */
		public static final String BS_MTRL_SCFM_HD = "bs_mtrl_scfm_hd";
		/** 物料 搬运 bs_mtrl_tran */
		public static final String BS_MTRL_TRAN = "bs_mtrl_tran";
		/** 储位 搬运 bs_storeloc_tran */
		public static final String BS_STORELOC_TRAN = "bs_storeloc_tran";
		/** 队列 bs_queue */
		public static final String BS_QUEUE = "bs_queue";
		/** bs_tc */
		public static final String BS_TC = "bs_tc";
		/** bs_dn_loc */
		public static final String BS_DN_LOC = "bs_dn_loc";
		/** 工艺路 工令 bs_tp_mo */
		public static final String BS_TP_MO = "bs_tp_mo";
		/** 站别 工令 bs_wp_mo */
		public static final String BS_WP_MO = "bs_wp_mo";
		/** 站别 标签 bs_wp_lb */
		public static final String BS_WP_LB = "bs_wp_lb";
		/** 站别 PDA 收货 */
		public static final String BS_WP_MAS_RCV_PDA = "bs_wp_mas_rcv_pda";
		/** 岗位 + 产地 */
		public static final String BS_POST_RGOP = "bs_post_rgop";
		/** 产品 标签 */
		public static final String BS_PROD_LB = "bs_prod_lb";
		/** 客户 标签 */
		public static final String BS_CUST_LB = "bs_cust_lb";
		/** LPN 库存 */
		public static final String BS_LPN_STOCK = "bs_lpn_stock";
		/** LPN 属性 - RMA _CODE */
		public static final String BS_LPN_ATTR_RMA_CODE = "bs_lpn_attr_rma_code";
		/** 产品 型号 备品 */
		public static final String BS_DEV_MD_SPARE = "bs_dev_md_spare";
		/** 供货商 料号对应 - 料号 */
		public static final String BS_SUP_MTRLTF_MTRL_CODE = "bs_sup_mtrltf_mtrl_code";
		/** vi_bs_dev_bx */
		public static final String VI_BS_DEV_BX = "vi_bs_dev_bx";
		/** 生产线 功率 授权 */
		public static final String BS_PL_POWER_AUTH = "bs_pl_power-auth";
		/** 站别 岗位 明细 - 产地 */
		public static final String BS_WPPOST_DT_GOP_CODE = "bs_wppost_dt_gop_code";
		/** 工令 有效 岗位 */
		public static final String BS_MO_VALID_POST = "bs_mo_valid_post";
		/** wms_ro_type */
		public static final String WMS_RO_TYPE = "wms_ro_type";
		/** wms_ro_type_prm */
		public static final String WMS_RO_TYPE_PRM = "wms_ro_type_prm";
		/** AGV RCS 任务 明细 */
		public static final String BS_AGV_RCS_TASK_DT = "bs_agv_rcs_task_dt";
		/** bs_std_cy */
		public static final String BS_STD_CY = "bs_std_cy";
		/** SKU 类别 明细 */
		public static final String BS_SKU_TYPE_DT = "bs_sku_type_dt";
		/** 产品 型号 位置 */
		public static final String BS_DEV_MD_POS = "bs_dev_md_pos";
		/** 产品 型号 位置 --sub */
		public static final String BS_DEV_MD_POS_SUB = "bs_dev_md_pos_sub";
		/** bs_mo_t */
		public static final String BS_MO_T = "bs_mo_t";
		/** 工令 工具 岗位 */
		public static final String BS_MO_MTOOL_POST_UP = "bs_mo_mtool_post_up";
		/** 工令 PDA */
		public static final String BS_MO_PDA = "bs_mo_pda";
		/** 工令 SMT */
		public static final String BS_MO_SMT = "bs_mo_smt";
		/** 工令 群组 SMT */
		public static final String BS_MO_GRP_SMT = "bs_mo_grp_smt";
		/** 物料 位置 */
		public static final String BS_MTRL_MTRLLOC = "bs_mtrl_mtrlloc";
		/** 物料 出站 */
		public static final String BS_MTRL_OUT = "bs_mtrl_out";
		/** 物料 扩展 */
		public static final String BS_MTRL_EXTEND = "bs_mtrl_extend";
		/** 生产线 投入 bs_pl_invest */
		public static final String BS_PL_INVEST = "bs_pl_invest";
		/** 站别 工艺路 属性 */
		public static final String BS_WP_TP_ATTR = "bs_wp_tp_attr";
		/** 站别 Qc_tp */
		public static final String BS_WP_QCTP = "bs_wp_qctp";
		/** bs_mn_mtrl_point */
		public static final String BS_MN_MTRL_POINT = "bs_mn_mtrl_point";
		/** bs_mn_mtrl_code */
		public static final String BS_MN_MTRL_CODE = "bs_mn_mtrl_code";
		/** bs_pro_info */
		public static final String BS_PRO_INFO = "bs_pro_info";
		/** 工作 中心 */
		public static final String BS_WC = "bs_wc";
		/** 团队 设定 */
		public static final String BS_TEAM = "bs_team";
		/** 团队 (ref：bs_team) */
		public static final String BS_TEAM_PT = "bs_team_pt";
		/** 团队 ， 产品 (ref：bs_team) */
		public static final String BS_TEAM_DEV = "bs_team_dev";
		/** 工艺路 Attribute */
		public static final String BS_TP_ATTR = "bs_tp_attr";
		/** 等待区 位置 */
		public static final String BS_WAIT_LOC = "bs_wait_loc";
		/** 工令 工艺路 bs_mo_tpwp_mas */
		public static final String BS_MO_TPWP_MAS = "bs_mo_tpwp_mas";
		/** 工令 群组 bs_mo_grp */
		public static final String BS_MO_GRP = "bs_mo_grp";
		/** 工令 Mas */
		public static final String BS_MO_MAS = "bs_mo_mas";
		/** 工令 Mas S */
		public static final String BS_MO_MAS_S = "bs_mo_mas_s";
		/** APS 生产线 排程 bs_aps_pl_sched */
		public static final String BS_APS_PL_SCHED = "bs_aps_pl_sched";
		/** 员工 部门 */
		public static final String BS_EMP_DEPT = "bs_emp_dept";
		/** 工令 工艺路 Mas */
		public static final String BS_MO_TP_MAS = "bs_mo_tp_mas";
		/** 预备 工时 类别 */
		public static final String BS_PREWK_TYPE = "bs_prewk_type";
		/** 预备 工时 细项 */
		public static final String BS_PREWK_ITEM = "bs_prewk_item";
		/** mas_mo */
		public static final String MAS_MO = "mas_mo";
		/** mas_mo_mp_not */
		public static final String MAS_MO_MP_NOT = "mas_mo_mp_not";
		/** mas_mo_mp_not_mtrl_lpn */
		public static final String MAS_MO_MP_NOT_MTRL_LPN = "mas_mo_mp_not_mtrl_lpn";
		/** mas_mo_tpwp */
		public static final String MAS_MO_TPWP = "mas_mo_tpwp";
		/** 收货 user */
		public static final String MAS_RCV_USER = "mas_rcv_user";
		/** wpcl_api 接口 设定 */
		public static final String BS_WPCL_API = "bs_wpcl_api";
		/** wpcl_step 步骤 */
		public static final String BS_WPCL_STEP = "bs_wpcl_step";
		/** wpcl_instruct */
		public static final String BS_WPCL_INSTRUCT = "bs_wpcl_instruct";
		/** wpcl_loc 点位 */
		public static final String BS_WPCL_LOC = "bs_wpcl_loc";
		/** bs_wpcl_behavior 行为 */
		public static final String BS_WPCL_BEHAVIOR = "bs_wpcl_behavior";
		/** bs_prod_sop */
		public static final String BS_PROD_SOP = "bs_prod_sop";
		/** 设备 data */
		public static final String BS_WPCL_DEV_DATA = "bs_wpcl_dev_data";
		/** 自定义 css */
		public static final String BS_WPCL_CUSTOM_CSS = "bs_wpcl_custom_css";
		/** jar 档 资源 */
		public static final String BS_WPCL_JAR = "bs_wpcl_jar";
		/** 位置 默认 behavior */
		public static final String BS_WPCL_LOCDEF_BEHAVIOR = "bs_wpcl_locdef_behavior";
		/** Behavior (vi) */
		public static final String VI_BS_WPCL_BEHAVIOR = "vi_bs_wpcl_behavior";
		/** 位置 (vi) */
		public static final String VI_BS_WPCL_LOC = "vi_bs_wpcl_loc";
		/** 认证考试 */
		public static final String BS_EMP_EXAM = "bs_emp_exam";
		/** 工艺路 Mas bs_tp_mas */
		public static final String BS_TP_MAS = "bs_tp_mas";
		/** WECHAT */
		public static final String BS_WECHAT = "bs_wechat";
		/** WECHAT 模版 */
		public static final String BS_WECHAT_TEMPLATE = "bs_wechat_template";
		/** WECHAT 用户 */
		public static final String BS_WECHAT_USER = "bs_wechat_user";
		/** 钉钉 */
		public static final String BS_DING = "bs_ding";
		/** DING 用户 */
		public static final String BS_DING_USER = "bs_ding_user";
		/** SPC 规则 */
		public static final String BS_SPC_RULE = "bs_spc_rule";
		/** SPC 模板 */
		public static final String BS_SPC_RTEMP = "bs_spc_rtemp";
		/** SPC Coef xr Data */
		public static final String BS_SPC_COEF_XR = "bs_spc_coef_xr";
		/** SPC Coef xs Data */
		public static final String BS_SPC_COEF_XS = "bs_spc_coef_xs";
		/** SPC Coef Xmed Data */
		public static final String BS_SPC_COEF_XMED = "bs_spc_coef_xmed";
		/** SPC Coef Xmr Data */
		public static final String BS_SPC_COEF_XMR = "bs_spc_coef_xmr";
		/** SPC bs_spc_smta */
		public static final String BS_SPC_SMTA = "bs_spc_smta";
		/** SPC bs_spc_cmta */
		public static final String BS_SPC_CMTA = "bs_spc_cmta";
		/** SPC bs_spc_scnt */
		public static final String BS_SPC_SCNT = "bs_spc_scnt";
		/** SPC bs_spc_ccnt */
		public static final String BS_SPC_CCNT = "bs_spc_ccnt";
		/** SPC 异常 */
		public static final String BS_SPC_EXCE = "bs_spc_exce";
		/** specs */
		public static final String BS_SPECS_HD = "bs_specs_hd";
		/** 客户端 打印机 */
		public static final String BS_CLIENT_PRINTER = "bs_client_printer";
		/** PR 原因 */
		public static final String VI_BS_PR_REASON = "vi_bs_pr_reason";

		/** 物料 SKU 头 （ PCB ） */
		public static final String BS_MTRL_SKU_HD_PCB = "bs_mtrl_sku_hd_pcb";
		/** 站别 （ PCB ） */
		public static final String BS_WP_PCB = "bs_wp_pcb";
		/** 不良项目 （ PCB ） */
		public static final String BS_NG_ITEM_PCB = "bs_ng_item_pcb";
		/** 工令 PCB 预警 任务 */
		public static final String BS_MO_PCB_WARN_TASK = "bs_mo_pcb_warn_task";
		/** bs_pl_medic_check */
		public static final String BS_PL_MEDIC_CHECK = "bs_pl_medic_check";
		/** 产品 （ PCB ） */
		public static final String BS_DEV_FOR_PCB = "bs_dev_for_pcb";
		/** 工具 型号 （ PCB ） */
		public static final String BS_MTOOL_MD_PCB = "bs_mtool_md_pcb";
		/** 物料 （ PCB ） */
		public static final String BS_MTRL_PCB = "bs_mtrl_pcb";
		/** 库房 EAM */
		public static final String BS_STORE_EAM = "bs_store_eam";
		/** 站别 （ PCB ） prod_mi */
		public static final String BS_WP_FOR_PCB_PROD_MI = "bs_wp_for_pcb_prod_mi";
		/** SL type */
		public static final String VI_BS_SL_TYPE = "vi_bs_sl_type";
		/** Dry 等级*/
		public static final String BS_DRY_LV = "bs_dry_lv";
		/** bs_mtool_sku_pls*/
		public static final String BS_MTOOL_SKU_PLS = "bs_mtool_sku_pls";
		/** bs_mtool_subm_pls*/
		public static final String BS_MTOOL_SUBM_PLS = "bs_mtool_subm_pls";
		/** bs_dev_hopper_pls*/
		public static final String BS_DEV_HOPPER_PLS = "bs_dev_hopper_pls";
		/** 工艺路 属性 （ PCB ） */
		public static final String BS_TP_ATTR_PCB = "bs_tp_attr_pcb";
		/** 工令 (PCB)*/
		public static final String BS_MO_PCB = "bs_mo_pcb";
		/** 物料 SKU 头 Mas*/
		public static final String BS_MTRL_SKU_HD_MAS = "bs_mtrl_sku_hd_mas";
		/** 企业 微信 */
		public static final String BS_WECOM = "bs_wecom";
		/** 企业 微信 用户 */
		public static final String BS_WECOM_USER = "bs_wecom_user";
		}

/**
 * Phase parameter codes: the string key of each parameter and, where a parameter has
 * fixed options, a nested class with its integer option codes.
 */
public static class PhasePrmCode {

    /**
     * The option classes from Mesp0048 through Mesp0093 are grouped here. Their key strings
     * (MESP0048 and the rest) are declared together further down. Here YES is 0 and NO is 1, the
     * reverse of Mesp0074 and Mesp0090, where 1 means yes. Compare against these names rather than
     * treating 0 as false.
     */
    public final static class Mesp0048 {
        /**
         * YES is 0, the value an int holds before it is assigned. An int field that was never set
         * already equals YES under this class, and answering NO takes an explicit 1.
         */
        public final static int YES = 0;
        public final static int NO = 1;
    }

    /**
     * Two options, BY_TABLE at 0 and BY_DATA at 1. An if that tests BY_TABLE and sends everything
     * else to its else branch treats any other stored number as BY_DATA, because no third name
     * exists to catch it.
     */
    public final static class Mesp0049 {
        public final static int BY_TABLE = 0;

        public final static int BY_DATA = 1;
    }

    /**
     * NOT_TRIGGER is 0, so an int that was never assigned already equals NOT_TRIGGER. Only a
     * stored 1 equals TRIGGER, and any other number matches neither name.
     */
    public final static class Mesp0052 {
        public final static int NOT_TRIGGER = 0;

        public final static int TRIGGER = 1;
    }

    /**
     * THE_TRAY is 1 here, but PosType further down numbers RIBBON 1, THE_TRAY 2 and TUBE_STRONG 3,
     * and here tube and ribbon share the single code 0. A value taken from PosType cannot be
     * compared with these names. For example, PosType.THE_TRAY is 2, which matches nothing in this
     * class, and PosType.RIBBON is 1, which equals THE_TRAY here.
     */
    public final static class Mesp0066 {
        public final static int TUBE_STRONG_OR_RIBBON = 0;

        public final static int THE_TRAY = 1;
    }

    /**
     * STATE_NOT_CHANGE is 0 and AUTO is 1. An int that was never assigned therefore keeps
     * STATE_NOT_CHANGE, and automatic handling under MESP0071 needs an explicit stored 1.
     */
    public final static class Mesp0071 {
        public final static int STATE_NOT_CHANGE = 0;

        public final static int AUTO = 1;
    }

    /**
     * OFF is 0 and ON is 1, the common order where the nonzero value is the active one. In
     * Mesp0048, Mesp0085, Bsp0001, Mesp0021 and Mesp0044 the affirmative choice is 0 instead, so
     * the same reading does not carry over from one key to the next.
     */
    public final static class Mesp0072 {
        public final static int OFF = 0;

        public final static int ON = 1;
    }

    /**
     * NOT is 0 and YES is 1. Mesp0007 and Mesp0090 repeat this layout, and Mesp0046 uses it under
     * the names NO and YES. Each is a separate class, so a value stays tied to its own key even
     * where the numbers agree.
     */
    public final static class Mesp0074 {
        public final static int NOT = 0;

        public final static int YES = 1;
    }

    /**
     * MANUAL is 0 here, while in Mesp0020 0 is AUTO. The same word does not carry the same code
     * from one parameter to the next.
     */
    public final static class Mesp0075 {

        /**
         * With MANUAL at 0, an int that was never assigned selects manual handling for MESP0075.
         * Either automatic mode needs an explicit stored 1 or 2.
         */
        public final static int MANUAL = 0;

        /**
         * AUTO and AUTO_NO_IOT both equal 1, so a value that matches one always matches the other.
         * They cannot both be case labels in one switch, because Java rejects duplicate case
         * constants.
         */
        @Deprecated
        public final static int AUTO = 1;

        public final static int AUTO_NO_IOT = 1;

        /**
         * AUTO_ALL at 2 is the top code, so this key has three distinct numbers, 0, 1 and 2,
         * behind four names. A range check 0 <= value <= AUTO_ALL covers every named option.
         */
        public final static int AUTO_ALL = 2;
    }

    /**
     * NOT_CLOUD is 0 and CLOUD is 1, so an int that was never assigned reads as NOT_CLOUD, and the
     * cloud choice must be stored explicitly.
     */
    public final static class Mesp0077 {
        public final static int NOT_CLOUD = 0;

        public final static int CLOUD = 1;
    }

    /**
     * Codes start at 1 and no constant here is 0, so a value of 0 matches none of these options.
     * Mesp0028 also uses BAN = 1.
     */
    public final static class Mesp0078 {
        public final static int BAN = 1;

        /**
         * ORDER_LESS_PLAN at 2 and ORDER_LESS_PROD at 3 share the ORDER_LESS_ prefix and differ
         * only in their last word. They are two separate codes, so a test meant to cover both must
         * name both, for example value == ORDER_LESS_PLAN || value == ORDER_LESS_PROD.
         */
        public final static int ORDER_LESS_PLAN = 2;

        public final static int ORDER_LESS_PROD = 3;

        /**
         * BAN_CLOSE at 4 is a code of its own and not BAN at 1 with something added, since the
         * values are not bits. A check value == BAN does not match 4, so code that must treat both
         * bans alike has to test both names.
         */
        public final static int BAN_CLOSE = 4;
    }

    /**
     * NOT is 0 and ALLOW is 1. An int that was never assigned reads as NOT for MESP0080, and
     * allowing requires a stored 1.
     */
    public final static class Mesp0080 {

        public final static int NOT = 0;

        public final static int ALLOW = 1;
    }

    /**
     * NOT is 0 and LABEL_LESS_MIN is 1. Any other stored number has no name in this class, so an
     * equality test against either constant leaves it unmatched.
     */
    public final static class Mesp0083 {

        public final static int NOT = 0;

        public final static int LABEL_LESS_MIN = 1;
    }

    /**
     * DEMAND_CAL is 0, so an int that was never assigned selects the demand calculation.
     * ACTUAL_CAL at 1 must be stored explicitly to switch it.
     */
    public final static class Mesp0084 {

        public final static int DEMAND_CAL = 0;

        public final static int ACTUAL_CAL = 1;
    }

    /**
     * ALLOW is 0 and NOT is 1, the reverse of Mesp0080 just above, where NOT is 0 and ALLOW is 1.
     */
    public final static class Mesp0085 {

        /**
         * Since ALLOW is 0, an int that was never assigned allows. Forbidding under MESP0085 needs
         * an explicit stored 1.
         */
        public final static int ALLOW = 0;

        public final static int NOT = 1;
    }

    /**
     * NOT is 0 and CONTROL is 1. In Mesp0092, CONTROL is 2 because TIPS takes 1 there, so a stored
     * 1 means CONTROL under MESP0089 but TIPS under MESP0092.
     */
    public final static class Mesp0089 {

        public final static int NOT = 0;

        public final static int CONTROL = 1;
    }

    /**
     * NOT is 0 and YES is 1. This is a separate copy of the layout used by Mesp0074 and Mesp0007,
     * so editing one leaves the others unchanged.
     */
    public final static class Mesp0090 {

        public final static int NOT = 0;

        public final static int YES = 1;
    }

    /**
     * Same 0/1/2 layout as the TIPS classes further down, except the top level is named CONTROL
     * here instead of STRICT_CONTROL.
     */
    public final static class Mesp0092 {

        /**
         * The codes rise in the order NOT 0, TIPS 1, CONTROL 2. A test value >= TIPS matches both
         * TIPS and CONTROL, while value == CONTROL matches only the top level.
         */
        public final static int NOT = 0;

        public final static int TIPS = 1;

        public final static int CONTROL = 2;
    }

    /**
     * BY_USE is 0 and BY_PROGRAM is 1, so an int that was never assigned selects BY_USE.
     */
    public final static class Mesp0093 {

        public final static int BY_USE = 0;

        public final static int BY_PROGRAM = 1;
    }

    /**
     * From here on, a key constant is usually followed by an option class with the same name in
     * mixed case, holding the codes for that key's value. Keys with no such class, like WMSP0003
     * to WMSP0006, have no fixed options listed in this file.
     */
    public final static String BSP0001 = "bsp0001";
    /**
     * BSP0001 is the only key with the bsp prefix in PhasePrmCode. Its option class follows the
     * key directly, as the WMSP classes do, unlike the group of MESP classes gathered at the top.
     */
    public final static class Bsp0001 {

        /**
         * YES is 0 and NOT is 1 here, so 0 is the affirmative choice for this key.
         */
        public final static int YES = 0;

        /**
         * Because NOT is the nonzero value, a test such as value != 0 is true for NOT and false
         * for YES. The result is the opposite of what such a test gives for Mesp0072 or Masp0001.
         */
        public final static int NOT = 1;
    }

    /**
     * Each key string is its constant name in lower case, here "wmsp0001". String.equals is
     * case-sensitive, so the text "WMSP0001" does not equal this key, and a lookup must use the
     * constant or the lower-case text.
     */
    public final static String WMSP0001 = "wmsp0001";
    /**
     * Codes run from 1 to 4 with no 0. Wmsp0007, Wmsp0008, Wmsp0009, Wmsp0023, Wmsp0029 and
     * Wmsp0036 repeat exactly these four numbers. Each is a separate class, so editing a code here
     * leaves the others as they are.
     */
    public final static class Wmsp0001 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        /**
         * REPAIR at 4 is the highest code. A range check 1 <= value <= REPAIR spans exactly the
         * four names MO, OUT_PROD, FEED and REPAIR, and 0 falls outside it.
         */
        public final static int REPAIR = 4;
    }

    public final static String WMSP0002 = "wmsp0002";
    /**
     * NONE is 0, STRICT_CONTROL is 1 and PREFERRED_USER is 2. STRICT_CONTROL is also 1 in Mesp0012
     * but 2 in Mesp0015 and its copies. A stored 1 therefore means STRICT_CONTROL under WMSP0002
     * and MESP0012, but TIPS under MESP0015.
     */
    public final static class Wmsp0002 {

        /**
         * Unlike most WMSP option classes, this one defines 0, as NONE.
         */
        public final static int NONE = 0;

        //强管控
        public final static int STRICT_CONTROL = 1;

        //优先
        public final static int PREFERRED_USER = 2;
    }

    public final static String WMSP0003 = "wmsp0003";

    public final static String WMSP0004 = "wmsp0004";

    public final static String WMSP0005 = "wmsp0005";

    public final static String WMSP0006 = "wmsp0006";

    public final static String WMSP0007 = "wmsp0007";
    /**
     * The numbers equal Wmsp0001's, but javac copies each constant's value from the class the
     * source names. Callers that write Wmsp0001.FEED keep Wmsp0001's number even if only this
     * class is edited, and the reverse also holds.
     */
    public final static class Wmsp0007 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0008 = "wmsp0008";
    /**
     * This is a third copy of the MO, OUT_PROD, FEED, REPAIR layout, 1 to 4. A value stored under
     * WMSP0008 should be compared with these names rather than another key's class, even while the
     * numbers agree.
     */
    public final static class Wmsp0008 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0009 = "wmsp0009";
    /**
     * Wmsp0009 repeats the four-code layout, MO 1 through REPAIR 4. There is no 0, so an int that
     * was never assigned matches none of the four and falls through any switch over them to its
     * default branch.
     */
    public final static class Wmsp0009 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0010 = "wmsp0010";
    /**
     * Two-option classes like this one reuse MO = 1 and OUT_PROD = 2 from the four-option layout,
     * so a value of 3 or 4 matches none of their constants.
     */
    public final static class Wmsp0010 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0011 = "wmsp0011";
    public final static class Wmsp0011 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0012 = "wmsp0012";
    public final static class Wmsp0012 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0013 = "wmsp0013";
    public final static class Wmsp0013 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    /**
     * WMSP0014 and WMSP0015 are bare keys with no option class, unlike WMSP0013 just before them
     * and WMSP0016 after them.
     */
    public final static String WMSP0014 = "wmsp0014";

    public final static String WMSP0015 = "wmsp0015";

    public final static String WMSP0016 = "wmsp0016";
    /**
     * LOC_USE is 1 and MTRL_USE is 2, and nothing is numbered 0, so an int that was never assigned
     * matches neither use.
     */
    public final static class Wmsp0016 {
        public final static int LOC_USE = 1;

        public final static int MTRL_USE = 2;
    }

    public final static String WMSP0017 = "wmsp0017";
    public final static class Wmsp0017 {

        /**
         * NOT_CLUDE is the 0 option and INCLUDE is the 1 option.
         */
        public final static int NOT_CLUDE = 0;

        /**
         * For 0 and 1, a nonzero test and value == INCLUDE give the same answer. Any other stored
         * number is nonzero without equalling INCLUDE, so the two tests disagree on it.
         */
        public final static int INCLUDE = 1;
    }

    /**
     * WMSP0018, WMSP0019 and WMSP0020 are bare keys. Nothing in PhasePrmCode lists values for
     * them.
     */
    public final static String WMSP0018 = "wmsp0018";

    public final static String WMSP0019 = "wmsp0019";

    public final static String WMSP0020 = "wmsp0020";

    public final static String WMSP0021 = "wmsp0021";
    /**
     * Codes 1 and 3 both combine material and location and differ only in the suffix, while 2 is
     * material alone. Wmsp0040 keeps 1 and 3 with the same numbers but has no 2.
     */
    public final static class Wmsp0021 {

        public final static int MTRL_AND_LOC_TO_MTRL = 1;

        public final static int MTRL = 2;

        public final static int MTRL_AND_LOC_TO_LOC = 3;
    }

    /**
     * WMSP0022 has no option class, even though Wmsp0021 before it and Wmsp0023 after it both have
     * one.
     */
    public final static String WMSP0022 = "wmsp0022";

    public final static String WMSP0023 = "wmsp0023";
    public final static class Wmsp0023 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0024 = "wmsp0024";
    /**
     * MO 1 and OUT_PROD 2 appear here for WMSP0024. Wmsp0025 and Wmsp0026 right after it hold the
     * same two numbers in separate classes.
     */
    public final static class Wmsp0024 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0025 = "wmsp0025";
    public final static class Wmsp0025 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0026 = "wmsp0026";
    public final static class Wmsp0026 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0027 = "wmsp0027";
    public final static class Wmsp0027 {
        /**
         * NOT is 0 here, while the other WMSP option classes around it start at 1.
         */
        public final static int NOT = 0;
        /**
         * OUT_PUT_FEEDING 1 and MTRL_FEEDING 2 are the two active choices. Both are nonzero, so
         * value > NOT matches either one, and a test for one of them alone misses the other.
         */
        public final static int OUT_PUT_FEEDING = 1;
        public final static int MTRL_FEEDING = 2;
    }

    /**
     * No WMSP0028 key is declared. The keys jump from WMSP0027 to WMSP0029.
     */
    public final static String WMSP0029 = "wmsp0029";
    public final static class Wmsp0029 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0030 = "wmsp0030";
    public final static class Wmsp0030 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0031 = "wmsp0031";
    public final static class Wmsp0031 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0032 = "wmsp0032";
    public final static class Wmsp0032 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    /**
     * No WMSP0033 key is declared. The keys go from WMSP0032 straight to WMSP0034.
     */
    public final static String WMSP0034 = "wmsp0034";
    public final static class Wmsp0034 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0035 = "wmsp0035";
    /**
     * OUT 1 and PICKING 2 use the same numbers as MO and OUT_PROD in the neighbouring classes but
     * different names. Code that matches by name across keys finds nothing in common here, even
     * though the numbers line up.
     */
    public final static class Wmsp0035 {

        public final static int OUT = 1;

        public final static int PICKING = 2;
    }

    public final static String WMSP0036 = "wmsp0036";
    public final static class Wmsp0036 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;

        public final static int FEED = 3;

        public final static int REPAIR = 4;
    }

    public final static String WMSP0037 = "wmsp0037";
    public final static class Wmsp0037 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    public final static String WMSP0038 = "wmsp0038";
    public final static class Wmsp0038 {

        public final static int MO = 1;

        public final static int OUT_PROD = 2;
    }

    /**
     * No WMSP0039 key is declared. The keys go from WMSP0038 to WMSP0040.
     */
    public final static String WMSP0040 = "wmsp0040";
    /**
     * Same numbers as the matching names in Wmsp0021. No constant here is 2, so a value of 2
     * matches neither option.
     */
    public final static class Wmsp0040 {

        public final static int MTRL_AND_LOC_TO_MTRL = 1;

        public final static int MTRL_AND_LOC_TO_LOC = 3;
    }

    public final static String WMSP0041 = "wmsp0041";
    public final static class Wmsp0041 {

        /**
         * Codes start at 1. Codes 2 to 4 all share the PRODUCTING_OR_CLEAN_TAIL prefix and differ
         * only in their suffix.
         */
        public final static int SUCCESS_WORK = 1;

        //生产中或者清尾为止 - 完工后产生多余物料
        public final static int PRODUCTING_OR_CLEAN_TAIL_AND_MORE_PRODUCE = 2;

        /**
         * IN_BACK is 3 and RETURN_BACK is 4 here, while Mespp0001 and AgMoType give IN_BACK 1 and
         * RETURN_BACK 2. A stored 1 means SUCCESS_WORK under WMSP0041 but IN_BACK under those
         * classes.
         */
        public final static int PRODUCTING_OR_CLEAN_TAIL_AND_IN_BACK = 3;

        public final static int PRODUCTING_OR_CLEAN_TAIL_AND_RETURN_BACK = 4;
    }

    public final static String WMSP0042 = "wmsp0042";
    public final static class Wmsp0042 {
        /**
         * Codes start at 1, so 0 matches neither option.
         */
        public final static int ALLOW_NOT = 1;
        /**
         * ALLOW_NOT is 1 and LPN_HAS is 2, so neither equals the 0 an int holds before assignment.
         * An unset field falls outside both.
         */
        public final static int LPN_HAS = 2;
    }

    public final static String MESP0001 = "mesp0001";
    public final static class Mesp0001 {
        /**
         * RACK is the only code here, at 1. LpnMpStat.RACK and MpStatT.RACK are 2, so a rack value
         * taken from those status classes does not equal this one.
         */
        public final static int RACK = 1;
    }

    public final static String MESP0002 = "mesp0002";
    public final static class Mesp0002 {
        /**
         * Codes run from 1 to 3, with no 0.
         */
        public final static int BULK = 1;
        public final static int ALL = 2;
        /**
         * APPOINT at 3 is the last code. BULK, ALL and APPOINT are separate values, not flags that
         * combine, so 1 + 2 does not mean bulk and all together.
         */
        public final static int APPOINT = 3;
    }

    public final static String MESP0003 = "mesp0003";
    public final static class Mesp0003 {
        /**
         * NOT is 0 and PRE_USE is 1.
         */
        public final static int NOT = 0;
        public final static int PRE_USE = 1;
    }

    public final static String MESP0004 = "mesp0004";

    /**
     * MESP0004 and MESP0005 are bare keys with no option class.
     */
    public final static String MESP0005 = "mesp0005";

    public final static String MESP0006 = "mesp0006";
    public final static class Mesp0006 {
        /**
         * Codes start at 1 here, so NOT_PART is 1, not 0.
         */
        public final static int NOT_PART = 1;
        /**
         * NOT_PART 1 and ALLOW_PART 2 fill the set, so a stored 0 matches neither. A switch over
         * these two needs a default branch to catch it.
         */
        public final static int ALLOW_PART = 2;
    }

    public final static String MESP0007 = "mesp0007";
    public final static class Mesp0007 {
        public final static int NOT = 0;

        /**
         * NOT is 0 and YES is 1, the same layout as Mesp0074 and Mesp0090, each in its own class.
         */
        public final static int YES = 1;
    }

    public final static String MESP0008 = "mesp0008";
    public final static class Mesp0008 {
        public final static int NOT = 0;

        /**
         * NOT is 0 and LOC_YES is 1. No constant is called YES here, so code written against
         * Mesp0007.YES must use LOC_YES when it reads MESP0008.
         */
        public final static int LOC_YES = 1;
    }

    public final static String MESP0009 = "mesp0009";
    public final static class Mesp0009 {
        public final static int NOT = 0;

        /**
         * A three-way option. 0 is NOT, while ALREADY and NOT_ALLOW are separate codes, 1 and 2.
         */
        public final static int ALREADY = 1;

        public final static int NOT_ALLOW = 2;
    }

    /**
     * MESP0010 has no option class.
     */
    public final static String MESP0010 = "mesp0010";

    public final static String MESP0011 = "mesp0011";
    public final static class Mesp0011 {
        /**
         * BOM is 0 and MTRL is 1, so an int that was never assigned selects BOM. Mesp0014 numbers
         * its BOM option 1 (FROM_BOM) and puts FROM_BOM_AND_MTRL at 2, so a stored 1 means MTRL
         * here but FROM_BOM there.
         */
        public final static int BOM = 0;

        public final static int MTRL = 1;
    }

    public final static String MESP0012 = "mesp0012";
    public final static class Mesp0012 {
        /**
         * STRICT_CONTROL is 1 and NOT is 2 here. In Mesp0015 to Mesp0019, Mesp0022 and Mesp0023,
         * NOT is 0 and STRICT_CONTROL is 2. Compare only against constants of the class that
         * belongs to the key being read.
         */
        public final static int STRICT_CONTROL = 1;
        public final static int NOT = 2;
    }

    public final static String MESP0013 = "mesp0013";
    public final static class Mesp0013 {
        /**
         * Codes start at 1. NOT_PASS is 1 and ALLOW_PASS is 2.
         */
        public final static int NOT_PASS = 1;

        public final static int ALLOW_PASS = 2;
    }

    public final static String MESP0014 = "mesp0014";
    public final static class Mesp0014 {
        /**
         * Codes start at 1. FROM_BOM is 1 and FROM_BOM_AND_MTRL is 2.
         */
        public final static int FROM_BOM = 1;
        public final static int FROM_BOM_AND_MTRL = 2;
    }

    public final static String MESP0015 = "mesp0015";
    public final static class Mesp0015 {
        /**
         * Mesp0016 to Mesp0019, Mesp0022 and Mesp0023 share this layout: NOT 0, TIPS 1,
         * STRICT_CONTROL 2. Each is its own class, so their values do not move together.
         */
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    public final static String MESP0016 = "mesp0016";
    /**
     * Mesp0016 has the same three codes as Mesp0015. Because they rise in order, a test value >=
     * TIPS matches both TIPS and STRICT_CONTROL under any of these keys, and value == NOT matches
     * only the 0 case.
     */
    public final static class Mesp0016 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    public final static String MESP0017 = "mesp0017";
    public final static class Mesp0017 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    public final static String MESP0018 = "mesp0018";
    public final static class Mesp0018 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    public final static String MESP0019 = "mesp0019";
    public final static class Mesp0019 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    public final static String MESP0020 = "mesp0020";
    public final static class Mesp0020 {
        /**
         * AUTO is 0 here, while Mesp0071 and Mesp0075 give 0 to the choice that is not automatic.
         */
        public final static int AUTO = 0;
        /**
         * MANUAL at 1 is the nonzero value, so an int that was never assigned selects AUTO. Manual
         * handling under MESP0020 needs an explicit stored 1.
         */
        public final static int MANUAL = 1;

    }

    public final static String MESP0021 = "mesp0021";
    public final static class Mesp0021 {
        /**
         * SINGLE_CLIENT is 0 and NOT is 1, so 0 is the active choice for this key.
         */
        public final static int SINGLE_CLIENT = 0;
        /**
         * Because NOT at 1 is the nonzero value, a test such as value != 0 is true for NOT and
         * false for SINGLE_CLIENT.
         */
        public final static int NOT = 1;
    }

    public final static String MESP0022 = "mesp0022";
    public final static class Mesp0022 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }


    public final static String MESP0023 = "mesp0023";
    public final static class Mesp0023 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int STRICT_CONTROL = 2;
    }

    /**
     * MESP0024 and MESP0025 are bare keys. Mesp0026 is the next class with options.
     */
    public final static String MESP0024 = "mesp0024";

    public final static String MESP0025 = "mesp0025";

    public final static String MESP0026 = "mesp0026";
    public final static class Mesp0026 {
        public final static int NOT = 0;
        /**
         * NOT is 0 and DISTINCTION is 1, so an int that was never assigned selects NOT.
         */
        public final static int DISTINCTION = 1;
    }

    public final static String MESP0027 = "mesp0027";
    public final static class Mesp0027 {
        /**
         * PROD is 1, PCB is 2 and PROD_FIRST is 3. No constant here is 0.
         */
        public final static int PROD= 1;

        public final static int PCB = 2;

        /**
         * PROD_FIRST at 3 is its own code. A test value == PROD, which is 1, does not match it, so
         * a check meant to cover both must name both.
         */
        public final static int PROD_FIRST = 3;
    }

    public final static String MESP0028 = "mesp0028";
    public final static class Mesp0028 {

        /**
         * BAN is 1 and NOT is 2. No constant here is 0.
         */
        public final static int BAN = 1;

        public final static int NOT = 2;
    }

    /**
     * MESP0029 has no option class.
     */
    public final static String MESP0029 = "mesp0029";

    public final static String MESP0030 = "mesp0030";
    public final static class Mesp0030 {

        public final static int NOT = 0;

        /**
         * NEED_CLEAR is 1 here but 0 in Mesp0035. The same name maps to different codes in the two
         * classes.
         */
        public final static int NEED_CLEAR = 1;
    }

    /**
     * MESP0031 and MESP0032 are bare keys with no option class.
     */
    public final static String MESP0031 = "mesp0031";

    public final static String MESP0032 = "mesp0032";

    public final static String MESP0033 = "mesp0033";
    /**
     * NOT is 0 and NOT_INPUT_NEW_MO is 1. Both names begin with NOT, so the 0 choice is the one
     * spelled exactly NOT, and a prefix match on the name would catch both.
     */
    public final static class Mesp0033 {

        public final static int NOT = 0;

        public final static int NOT_INPUT_NEW_MO = 1;
    }

    public final static String MESP0034 = "mesp0034";
    public final static class Mesp0034 {
        /**
         * QD_MAIN_CODE_ALL is 0 and QD_MAIN_CODE_POS_CODE is 1.
         */
        public final static int QD_MAIN_CODE_ALL = 0;
        public final static int QD_MAIN_CODE_POS_CODE = 1;
    }

    public final static String MESP0035 = "mesp0035";
    public final static class Mesp0035 {
        /**
         * NEED_CLEAR is 0 here, and both 1 and 2 mean no clearing, with 2 being ALL_NOT_CLEAR.
         */
        public final static int NEED_CLEAR = 0;
        public final static int NOT_CLEAR = 1;
        /**
         * ALL_NOT_CLEAR at 2 is separate from NOT_CLEAR at 1, so a test value == NOT_CLEAR misses
         * it. A test value > NEED_CLEAR covers both values that skip clearing.
         */
        public final static int ALL_NOT_CLEAR = 2;
    }

    /**
     * MESP0036 has no option class.
     */
    public final static String MESP0036 = "mesp0036";

    public final static String MESP0037 = "mesp0037";
    public final static class Mesp0037 {
        /**
         * Mesp0045 uses the same NOT/TIPS/NOT_ALLOW codes, 0/1/2. NOT_ALLOW takes the place that
         * STRICT_CONTROL has in Mesp0015.
         */
        public final static int NOT = 0;
        public final static int TIPS = 1;
        /**
         * NOT_ALLOW at 2 is the highest level, so value >= TIPS covers both TIPS and NOT_ALLOW,
         * while value == NOT_ALLOW matches only the top level.
         */
        public final static int NOT_ALLOW = 2;
    }

    public final static String MESP0038 = "mesp0038";
    public final static class Mesp0038 {
        /**
         * Mesp0039 and Mesp0040 repeat these three codes exactly.
         */
        public final static int NOT = 0;
        public final static int CAL_BY_STANDARD = 1;//按标准
        /**
         * CAL_BY_STANDARD_AND_EXTR is 2, a code of its own rather than 1 with a bit set. A test
         * value == CAL_BY_STANDARD does not match it, but value >= CAL_BY_STANDARD matches both
         * calculating options.
         */
        public final static int CAL_BY_STANDARD_AND_EXTR = 2;
    }

    public final static String MESP0039 = "mesp0039";
    public final static class Mesp0039 {
        public final static int NOT = 0;
        public final static int CAL_BY_STANDARD = 1;//按标准
        public final static int CAL_BY_STANDARD_AND_EXTR = 2;
    }

    public final static String MESP0040 = "mesp0040";
    public final static class Mesp0040 {
        public final static int NOT = 0;
        public final static int CAL_BY_STANDARD = 1;//按标准
        public final static int CAL_BY_STANDARD_AND_EXTR = 2;
    }

    /**
     * MESP0041 to MESP0043 are bare keys with no option class.
     */
    public final static String MESP0041 = "mesp0041";

    public final static String MESP0042 = "mesp0042";

    public final static String MESP0043 = "mesp0043";

    public final static String MESP0044 = "mesp0044";
    public final static class Mesp0044 {
        /**
         * WRITE is 0 and NO_WRITE is 1, so 0 is the active choice.
         */
        public final static int WRITE = 0;
        /**
         * NO_WRITE is 1, the nonzero value, so a test value != 0 is true when writing is off.
         */
        public final static int NO_WRITE = 1;
    }

    public final static String MESP0045 = "mesp0045";
    public final static class Mesp0045 {
        public final static int NOT = 0;
        public final static int TIPS = 1;
        public final static int NOT_ALLOW = 2;
    }

    /**
     * Mesp0046 is the one MESP option class placed right after its key string. The others from
     * Mesp0048 up sit at the top of PhasePrmCode.
     */
    public final static String MESP0046 = "mesp0046";

    public final static class Mesp0046 {
        /**
         * NO is 0 and YES is 1, the opposite of Mesp0048 and Mespp0019, where YES is 0 and NO is
         * 1. A stored 0 means NO under MESP0046 but YES under those keys.
         */
        public final static int NO = 0;

        public final static int YES = 1;
    }

    /**
     * MESP0047 has no option class anywhere in PhasePrmCode.
     */
    public final static String MESP0047 = "mesp0047";

    /**
     * The key strings from MESP0048 to MESP0093 go with the option classes at the top of
     * PhasePrmCode that share their names.
     */
    public final static String MESP0048 = "mesp0048";

    public final static String MESP0049 = "mesp0049";

    /**
     * MESP0050 and MESP0051 are bare keys, and so are MESP0053 to MESP0065. From MESP0049 to
     * MESP0065, only MESP0049 and MESP0052 have option classes, both at the top of PhasePrmCode.
     */
    public final static String MESP0050 = "mesp0050";

    public final static String MESP0051 = "mesp0051";

    public final static String MESP0052 = "mesp0052";

    public final static String MESP0053 = "mesp0053";

    public final static String MESP0054 = "mesp0054";

    public final static String MESP0055 = "mesp0055";

    public final static String MESP0056 = "mesp0056";

    public final static String MESP0057 = "mesp0057";

    public final static String MESP0058 = "mesp0058";

    public final static String MESP0059 = "mesp0059";

    public final static String MESP0060 = "mesp0060";

    public final static String MESP0061 = "mesp0061";

    public final static String MESP0062 = "mesp0062";

    public final static String MESP0063 = "mesp0063";

    public final static String MESP0064 = "mesp0064";

    public final static String MESP0065 = "mesp0065";

    public final static String MESP0066 = "mesp0066";

    /**
     * MESP0067 to MESP0070 are bare keys. MESP0066 before them and MESP0071 after them have option
     * classes at the top of PhasePrmCode.
     */
    public final static String MESP0067 = "mesp0067";

    public final static String MESP0068 = "mesp0068";

    public final static String MESP0069 = "mesp0069";

    public final static String MESP0070 = "mesp0070";

    public final static String MESP0071 = "mesp0071";

    public final static String MESP0072 = "mesp0072";

    /**
     * MESP0073 has no option class, though Mesp0072 and Mesp0074 on either side of it do.
     */
    public final static String MESP0073 = "mesp0073";

    public final static String MESP0074 = "mesp0074";

    public final static String MESP0075 = "mesp0075";

    /**
     * MESP0076 has no option class, between Mesp0075 and Mesp0077, which both have one.
     */
    public final static String MESP0076 = "mesp0076";

    public final static String MESP0077 = "mesp0077";

    public final static String MESP0078 = "mesp0078";

    /**
     * MESP0079 has no option class, between Mesp0078 and Mesp0080, which both have one.
     */
    public final static String MESP0079 = "mesp0079";

    public final static String MESP0080 = "mesp0080";

    /**
     * MESP0081 has no option class. The selector string SelectorCode.BS_LBRULE_MESP0081 contains
     * the same text "mesp0081", but nothing in this class links the two.
     */
    public final static String MESP0081 = "mesp0081";

    /**
     * MESP0082 has no option class, while MESP0083 after it has one at the top of PhasePrmCode.
     */
    public final static String MESP0082 = "mesp0082";

    public final static String MESP0083 = "mesp0083";

    public final static String MESP0084 = "mesp0084";

    public final static String MESP0085 = "mesp0085";

    /**
     * MESP0086, MESP0087 and MESP0088 are bare keys, and so is MESP0091. Their neighbours
     * MESP0085, MESP0089, MESP0090 and MESP0092 have option classes.
     */
    public final static String MESP0086 = "mesp0086";

    public final static String MESP0087 = "mesp0087";

    public final static String MESP0088 = "mesp0088";

    public final static String MESP0089 = "mesp0089";

    public final static String MESP0090 = "mesp0090";

    public final static String MESP0091 = "mesp0091";

    public final static String MESP0092 = "mesp0092";

    /**
     * MESP0093 is the last key whose option class sits at the top of PhasePrmCode. Later option
     * classes such as Mesp0094 and Mesp0100 come after the MASP0021 key, while Mesp0103 follows
     * its own key directly.
     */
    public final static String MESP0093 = "mesp0093";

    /**
     * These keys use the prefix "mespp", with a double p. MESPP0001 ("mespp0001") and MESP0001
     * ("mesp0001") are different keys, so a one-letter slip in the name selects another parameter.
     */
    public static final String MESPP0001 = "mespp0001";
    public static final String MESPP0002 = "mespp0002";
    public static final String MESPP0003 = "mespp0003";
    public static final String MESPP0004 = "mespp0004";
    public static final String MESPP0005 = "mespp0005";
    public static final String MESPP0006 = "mespp0006";
    public static final String MESPP0007 = "mespp0007";
    /**
     * No MESPP0008 key is declared: the keys go from MESPP0007 to MESPP0009, though an option
     * class named Mespp0008 appears further down.
     */
    public static final String MESPP0009 = "mespp0009";
    public static final String MESPP0010 = "mespp0010";
    public static final String MESPP0011 = "mespp0011";
    public static final String MESPP0012 = "mespp0012";
    public static final String MESPP0013 = "mespp0013";
    public static final String MESPP0014 = "mespp0014";
    public static final String MESPP0015 = "mespp0015";
    public static final String MESPP0016 = "mespp0016";
    public static final String MESPP0017 = "mespp0017";
    public static final String MESPP0018 = "mespp0018";
    public static final String MESPP0019 = "mespp0019";
    public static final String MESPP0020 = "mespp0020";
    /**
     * MESPP0021 ends this run. MESPP0002 to MESPP0006, MESPP0011, MESPP0013 to MESPP0015 and
     * MESPP0021 have no option class, while the other MESPP keys from 0001 to 0020 have one
     * further down.
     */
    public static final String MESPP0021 = "mespp0021";

    /**
     * The numbering of the MESP keys continues here from MESP0093 after the MESPP block.
     */
    public static final String MESP0094 = "mesp0094";
    /**
     * MESP0095, MESP0096, MESP0098 and MESP0099 have no option class. Mesp0094 and Mesp0097 have
     * theirs further down, after the MASP keys.
     */
    public static final String MESP0095 = "mesp0095";
    public static final String MESP0096 = "mesp0096";
    public static final String MESP0097 = "mesp0097";
    public static final String MESP0098 = "mesp0098";
    public static final String MESP0099 = "mesp0099";
    /**
     * The option classes for MESP0100 and MESP0101 are declared further down, after the MASP keys.
     * Each has only two codes: 0 and 1 for Mesp0100, and 1 and 2 for Mesp0101.
     */
    public static final String MESP0100 = "mesp0100";

    public static final String MESP0101 = "mesp0101";

    /**
     * MESP0102 has no option class.
     */
    public static final String MESP0102 = "mesp0102";

    public static final String MESP0103 = "mesp0103";
    public final static class Mesp0103 {
        /**
         * Codes run from 1 to 3, with no 0. CONTROL_N is 1 and CONTROL_Y is 2, not 0 and 1.
         */
        public final static int CONTROL_N = 1;
        /**
         * CONTROL_N at 1 and CONTROL_Y at 2 are both nonzero, so a zero test tells neither apart
         * from the other, and the names must be compared directly.
         */
        public final static int CONTROL_Y = 2;
        public final static int CONTROL_INQUIRY = 3;
    }

    /**
     * No MESP0104 key is declared. The keys go from MESP0103 to MESP0105, and MESP0105 to MESP0110
     * have no option class.
     */
    public static final String MESP0105 = "mesp0105";
    public static final String MESP0106 = "mesp0106";
    public static final String MESP0107 = "mesp0107";
    public static final String MESP0108 = "mesp0108";
    public static final String MESP0109 = "mesp0109";
    public static final String MESP0110 = "mesp0110";
    public static final String MESP0111 = "mesp0111";
    /**
     * The option classes Mesp0111 and Mesp0112 are declared further down, after the MASP keys.
     */
    public static final String MESP0112 = "mesp0112";


    /**
     * MESP0113 is a bare key. MESP0114 to MESP0118 all have option classes further down.
     */
    public final static String MESP0113 = "mesp0113";

    public final static String MESP0114 = "mesp0114";

    public static final String MESP0115 = "mesp0115";

    public static final String MESP0116 = "mesp0116";

    public static final String MESP0117 = "mesp0117";

    public static final String MESP0118 = "mesp0118";

    /**
     * No MESP0119 key is declared. The keys go from MESP0118 to MESP0120.
     */
    public final static String MESP0120 = "mesp0120";

    public final static String MESP0121 = "mesp0121";

    /**
     * MESP0122 has no option class, unlike MESP0120, MESP0121 and MESP0123 to MESP0129.
     */
    public final static String MESP0122 = "mesp0122";

    public final static String MESP0123 = "mesp0123";

    public final static String MESP0124 = "mesp0124";

    public final static String MESP0125 = "mesp0125";

    public final static String MESP0126 = "mesp0126";

    public final static String MESP0127 = "mesp0127";

    public final static String MESP0128 = "mesp0128";

    public final static String MESP0129 = "mesp0129";

    /**
     * No keys MESP0130 to MESP0133 are declared. MESP0129 is followed directly by MESP0134.
     */
    public final static String MESP0134 = "mesp0134";

    /**
     * QCSP0001 and QCSP0002 take their options from Qcsp0001 and Qcsp0002 further down. Both start
     * at 1, so 0 matches none of their codes.
     */
    public final static String QCSP0001 = "qcsp0001";

    public final static String QCSP0002 = "qcsp0002";

    /**
     * MASP0001 to MASP0021 each have an option class with the same name in mixed case, Masp0001 to
     * Masp0021, near the end of PhasePrmCode.
     */
    public final static String MASP0001 = "masp0001";

    public final static String MASP0002 = "masp0002";

    public final static String MASP0003 = "masp0003";

    public final static String MASP0004 = "masp0004";

    public final static String MASP0005 = "masp0005";

    public final static String MASP0006 = "masp0006";

    public final static String MASP0007 = "masp0007";

    public final static String MASP0008 = "masp0008";

    public final static String MASP0009 = "masp0009";

    public final static String MASP0010 = "masp0010";

    public final static String MASP0011 = "masp0011";

    public final static String MASP0012 = "masp0012";

    public final static String MASP0013 = "masp0013";

    public final static String MASP0014 = "masp0014";

    public final static String MASP0015 = "masp0015";

    public final static String MASP0016 = "masp0016";

    public final static String MASP0017 = "masp0017";

    public final static String MASP0018 = "masp0018";

    public final static String MASP0019 = "masp0019";

    public final static String MASP0020 = "masp0020";

    public final static String MASP0021 = "masp0021";

        /**
         * MESP0100
         */
        public static final class Mesp0100
        {

            /**
             * 0 无接口、1 EMES IINTERFACE
             */
            public static final int M0 = 0;
            /**
             * Code 1 selects the EMES interface and 0 means no interface. No other value is
             * defined.
             */
            public static final int M1 = 1;
        }

        /**
         * MESP0101
         */
        public static final class Mesp0101
        {

            /**
             * 1/无条件传送、2/满托传送
             */
            public static final int CONTROL_ONE = 1;
            /**
             * Code 2 transfers only when the pallet is full, while 1 transfers unconditionally.
             */
            public static final int CONTROL_TWO = 2;
        }

        /**
         * MESPP0001
         */
        public static final class Mespp0001
        {

            /**
             * 0 多做 1可制前 2 可回贩 3 试生产
             */
            public static final int MORE_PRODUCE = 0;
            /**
             * Codes 0 to 3 follow the order listed in the comment above. IN_BACK takes the second
             * meaning and RETURN_BACK the third, so each name and its value must stay in step with
             * that list.
             */
            public static final int IN_BACK = 1;
            /**
             * RETURN_BACK matches the third listed meaning, code 2.
             */
            public static final int RETURN_BACK = 2;
            /**
             * Trial production is code 3, the last code in this set.
             */
            public static final int TRIAL_PRODUCE = 3;
        }

        /**
         * MESPP0007
         */
        public static final class Mespp0007
        {

            /**
             * 是否可投入 0 不可以,1 仅可以投入一片 2 可以合并
             */
            public static final int NOT_ALLOW = 0;

            /**
             * Value 1 allows only one piece to be fed in.
             */
            public static final int SAVE_ONE = 1;

            /**
             * Code 2 allows merging. Code 0 forbids input entirely.
             */
            public static final int MERGE = 2;
        }

        /**
         * MESPP0008
         */
        public static final class Mespp0008
        {

            /**
             * 物料是否一致 0、必须一致 1、不一致
             */
            public static final int MTRL_CONSISTENT = 0;
            /**
             * Code 1 allows the material to differ. Code 0 requires the same material.
             */
            public static final int NOT = 1;
        }

        /**
         * MESPP0009
         */
        public static final class Mespp0009
        {

            /**
             * 控制是否把不符合生产的记录下来 0 包含 1 不包含
             */
            public static final int INCLOUD = 0;
            /**
             * Code 0 includes the non-conforming records and 1 leaves them out.
             */
            public static final int NOT = 1;
        }

        /**
         * MESPP0010
         */
        public static final class Mespp0010
        {

            /**
             * 控制关联客户 0 均允许投入 1 排产需求不允许投入
             */
            public static final int NOT = 0;
            /**
             * In this set NOT is 0 and means every input is allowed. Code 1 blocks input for
             * schedule demand.
             */
            public static final int PALN_NOT_ALLOW = 1;
        }

        /**
         * MESPP0012
         */
        public static final class Mespp0012
        {

            /**
             * 自动合批 0、否 1、是
             */
            public static final int NOT = 0;
            /**
             * Code 0 is no, and 1 turns automatic batch merging on.
             */
            public static final int AUTO_MERGE = 1;
        }

        /**
         * MESPP0016
         */
        public static final class Mespp0016
        {

            /**
             * Fib板子是否全流程按制令保持一致 0 不处理 1 处理
             */
            public static final int NOT_DEAL = 0;
            /**
             * Code 1 keeps the board on the same order across the whole flow. Code 0 leaves it
             * alone.
             */
            public static final int DEAL = 1;
        }

        /**
         * MESPP0017
         */
        public static final class Mespp0017
        {

            /**
             * 工序投料是否控制验证料号版本
             */
            public static final int NOT_CONTROL = 0;
            /**
             * Code 1 checks the material number version when a process is fed. Code 0 skips that
             * check.
             */
            public static final int CONTROL = 1;
        }

        /**
         * MESPP0018
         */
        public static final class Mespp0018
        {

            /**
             * 投料顺序是先客户优先再制令优先还是先制令优先再客户优先
             */
            public static final int FIRST_CUST_THEN_PROD = 0;
            /**
             * Code 0 ranks by customer first and then by order. Code 1 ranks by order first and
             * then by customer.
             */
            public static final int FIRST_PROD_THEN_CUST = 1;
        }

        /**
         * MESPP0019
         */
        public static final class Mespp0019
        {

            /**
             * 是否根据机型来控制排产板子按机型进板 0 是 1 否
             */
            public static final int YES = 0;
            /**
             * Here 0 is yes and 1 is no, the reverse of the Masp yes/no sets. Compare against
             * these names instead of reading a nonzero value as enabled.
             */
            public static final int NO = 1;
        }

        /**
         * MESPP0020
         */
        public static final class Mespp0020
        {

            /**
             * SMT常规WP管控方式 0-排产订单WP，1-优先排产订单WP，2-优先指定WP
             */
            public static final int PROD_WP = 0;
            /**
             * Code 1 gives priority to the scheduled order WP, while 0 uses only that WP.
             */
            public static final int PRIORITY_PROD_WP = 1;
            /**
             * Code 2 gives priority to a specified WP instead.
             */
            public static final int PRIORITY_APPOINT_WP = 2;
        }

        /**
         * MESP0094
         */
        public static final class Mesp0094
        {

            /**
             * 管理器显示的下限控制方式
             */
            public static final int NOT_CONTROL = 0;
            /**
             * The lower-limit codes 0 to 4 line up one for one with the upper-limit codes in
             * Mesp0097.
             */
            public static final int EQUAL = 1;
            /**
             * LOW is a plain lower bound, as distinct from the exact match of EQUAL.
             */
            public static final int LOW = 2;
            /**
             * LOW_TO_PERCENT sets the lower bound against a percentage.
             */
            public static final int LOW_TO_PERCENT = 3;
            /**
             * LOW_TO_WPLAN_OR_PERCENT at 4 is the top lower-limit code and pairs with
             * HIGH_TO_WPLAN_OR_PERCENT, also 4, in Mesp0097. The same number picks matching modes
             * for the two limits.
             */
            public static final int LOW_TO_WPLAN_OR_PERCENT = 4;
        }

        /**
         * MESP0097
         */
        public static final class Mesp0097
        {

            /**
             * 管理器显示的上限控制方式
             */
            public static final int NOT_CONTROL = 0;
            /**
             * The values match Mesp0094 position for position, with HIGH in place of LOW.
             */
            public static final int EQUAL = 1;
            public static final int HIGH = 2;
            public static final int HIGH_TO_PERCENT = 3;
            public static final int HIGH_TO_WPLAN_OR_PERCENT = 4;
        }

        /**
         * MESP0111
         */
        public static final class Mesp0111
        {

            /**
             * 合批控制 0、无控制 1、>制令投产数量 2、>PO投产数量
             */
            public static final int NONE = 0;
            /**
             * Code 1 ties the merge check to the order production quantity and code 2 to the PO
             * production quantity. Code 0 applies no check.
             */
            public static final int GT_MN_QTY = 1;
            public static final int GT_TN_QTY = 2;
        }

        /**
         * MESP0112
         */
        public static final class Mesp0112
        {

            /**
             * 顺序控制 1、控制顺序 2、不控制顺序
             */
            public static final int CONTROL_SEQUENCE = 1;
            /**
             * This set starts at 1, so 0 is not a valid value. Code 2 turns sequence control off.
             */
            public static final int NOT_CONTROL_SEQUENCE = 2;
        }

        /**
         * MESP0114
         */
        public static final class Mesp0114
        {

            /**
             * 数量卡片工序判断投料不足是否不计算此次投料数（1：计算2：不计算）
             */
            public static final int COUNT_QTY = 1;
            /**
             * Code 1 still counts this feed quantity when feeding falls short. Code 2 leaves it
             * out.
             */
            public static final int NOT_COUNT_QTY = 2;
        }

        /**
         * MESP0115
         */
        public static final class Mesp0115
        {

            /**
             * 是否判断固定投入点元件与元件清单投料一致,如有,不一致则报错
             */
            public static final int YES = 1;
            /**
             * Code 2 means no check. This set does not use 0.
             */
            public static final int NOT = 2;
        }

        /**
         * MESP0116
         */
        public static final class Mesp0116
        {

            /**
             * 是否当前PCB是否上点位,并显示机种与投入条码
             */
            public static final int ALL = 1;
            /**
             * Like the sets around it, this one starts at 1, so a stored 0 matches neither
             * constant.
             */
            public static final int PART = 2;
        }

        /**
         * MESP0117
         */
        public static final class Mesp0117
        {

            /**
             * 单制令/多制令投料控制
             */
            public static final int SINGLE_MO = 1;
            /**
             * Code 2 allows feeding across several orders. Code 1 limits feeding to a single
             * order.
             */
            public static final int MULTI_MO = 2;
        }

        /**
         * MESP0118
         */
        public static final class Mesp0118
        {

            /**
             * 投料类型,1 初次上料,2 补料,3 PCB 进板,4 异质上料,5手工投入,6投料自动确认
             */
            public static final int FIRST_FEEDING = 1;
            /**
             * Codes 1 to 5 are the current feeding types. Code 6 remains only under a deprecated
             * name.
             */
            public static final int FILLUP_FEEDING = 2;
            /**
             * Codes 3 to 5 here share their wording with OptSrcType.SMT_PCB_FEEDING 52,
             * SMT_TRAY_FEEDING 51 and SMT_HAND_PUT_FEEDING 50, but not their numbers. A feeding
             * type from this class cannot be stored where an OptSrcType code is read: 3 here would
             * be read there as SPLIT_IN_THE_LIBRARY... rather, as the code numbered 3,
             * STORAGE_LOCATION_BINDING.
             */
            public static final int PCB_FEEDING = 3;
            public static final int TRAY_FEEDING = 4;
            /**
             * Code 5 is manual input.
             */
            public static final int HAND_PUT_FEEDING = 5;
            /**
             * This constant is deprecated, but keeping it means code 6 still names automatic feed
             * confirmation.
             */
            @Deprecated
            public static final int MA_FEEDING = 6;
        }

        /**
         * MESP0120
         */
        public static final class Mesp0120
        {

            /**
             * 是否进行工序LOCATION与包装LOCATION一致的判断 1 无控制 2 LOCATION 是否一致判断
             */
            public static final int NO_CONTROL = 1;
            /**
             * Code 2 turns on the check that the process location matches the packaging location.
             * Code 1 applies no control.
             */
            public static final int LB_NO_PASS = 2;
        }

        /**
         * MESP0121
         */
        public static final class Mesp0121
        {

            /**
             * 点检表是否只判断失效日期 1:开启 2:不开启就不判断
             */
            public static final int CONTROL = 1;
            /**
             * Code 1 checks only the expiry date of the checklist. Code 2 skips that check.
             */
            public static final int NO_CONTROL = 2;
        }

        /**
         * MESP0123
         */
        public static final class Mesp0123
        {

            /**
             * 是否进行SKU校验 1:无控制 2:SKU 是否一致判断
             */
            public static final int NO_CONTROL = 1;
            /**
             * Code 2 turns on the SKU match check. Code 1 applies no control.
             */
            public static final int OP_CONTROL = 2;
        }

        /**
         * MESP0124
         */
        public static final class Mesp0124
        {

            /**
             * IPQC抽检之Lot ID是否允许跳号 1:均全部NG 2:跳号Lot 直接PASS 3:全部Pass
             */
            public static final int ALL_NG = 1;
            /**
             * Code 2 passes skipped Lot IDs directly. It sits between failing all (1) and passing
             * all (3).
             */
            public static final int LB_PASS = 2;
            /**
             * With ALL_NG at 1 and ALL_PASS at 3 at the two ends, a test value >= LB_PASS matches
             * both outcomes that let some Lot IDs pass.
             */
            public static final int ALL_PASS = 3;
        }

        /**
         * MESP0125
         */
        public static final class Mesp0125
        {

            /**
             * 未检显示百分比
             */
            public static final int OK = 1;
            /**
             * Codes 1 and 2 are the only values for showing the unchecked percentage.
             */
            public static final int NG = 2;
        }

        /**
         * MESP0126
         */
        public static final class Mesp0126
        {

            /**
             * 系统自动抽检数计算规则。1：当前Lot ID抽检数，2：累计Lot ID抽检数
             */
            public static final int CUR = 1;
            /**
             * Code 1 counts samples for the current Lot ID only. Code 2 accumulates the count
             * across Lot IDs.
             */
            public static final int ALL = 2;
        }

        /**
         * MESP0127
         */
        public static final class Mesp0127
        {

            /**
             * 标签是否不启用SKU规则。1：不启用，2：启用
             */
            public static final int NOT_ENABLED = 1;
            /**
             * Code 1 means the SKU rule is off, so in this set the lower code is the disabled
             * state.
             */
            public static final int ENABLED = 2;
        }

        /**
         * MESP0128
         */
        public static final class Mesp0128
        {

            /**
             * 一站多机模式 下，控制 WP/WU自动作业关联的任务成功生产
             */
            public static final int WP_WU_SUCCESS_WORK = 1;
            /**
             * Code 2 covers WP together with other automatic jobs, rather than WP/WU jobs.
             */
            public static final int WP_OTHER_AUTO_SUCCESS_WORK = 2;
        }

        /**
         * MESP0129
         */
        public static final class Mesp0129
        {

            /**
             * 对位确认方式
             */
            public static final int ALL_CONFIRM = 1;
            /**
             * Code 1 confirms everything. Code 2 is the WP_BEFORE_EQ mode.
             */
            public static final int WP_BEFORE_EQ = 2;
        }

        /**
         * MESP0134
         */
        public static final class Mesp0134
        {

            /**
             * 是否忽略RC,MSD超时后不管控生产 1-忽略RC，2-忽略MSD
             */
            public static final int IGNORE_RC = 1;
            /**
             * The code picks which timeout is ignored: 1 ignores RC and 2 ignores MSD.
             */
            public static final int IGNORE_MSD = 2;
        }

    /**
     * 质检参数代码类型
     */
    public static final class Qcsp0001
    {

        /**
         * 1/PSPLFST、2/IPQC
         */
        public static final int PSPLFST = 1;

        /**
         * Code 2 selects IPQC and code 1 selects PSPLFST.
         */
        public static final int IPQC = 2;
    }

    /**
     * 质检参数代码类型
     */
    public static final class Qcsp0002
    {

        /**
         * 1/MO、2/WP
         */
        public static final int MO = 1;

        /**
         * Code 2 works by WP and code 1 by MO.
         */
        public static final int WP = 2;
    }

    /**
     * 制令发放参数代码类型
     */
    public static final class Masp0001
    {

        /**
         * 0/No、1/Yes
         */
        public static final int NO = 0;

        /**
         * The Masp yes/no sets use 0 for no and 1 for yes, unlike Mespp0019.
         */
        public static final int YES = 1;
    }

    /**
     * Like the Qcsp classes and the other Masp classes, this class sits inside PhasePrmCode, so
     * callers reach it as PhasePrmCode.Masp0002.
     */
    public static final class Masp0002
    {

        /**
         * 1/NONE、2/NO ALLOWED PASS、3/GO BAD
         */
        public static final int NONE = 1;

        /**
         * This set starts at 1, so 0 matches none of its codes.
         */
        public static final int NO_ALLOWED_PASS = 2;

        /**
         * GO_BAD at 3 is the top code. NONE is 1 here, while Masp0003.NONE and Mesp0111.NONE are
         * 0, so a stored 0 means NONE for those keys but matches nothing here.
         */
        public static final int GO_BAD = 3;
    }

    /**
     * Code 0 applies no grouping. Code 1 groups by team and code 2 by WC.
     */
    public static final class Masp0003
    {

        /**
         * 0/NONE、1/BY TEAM、2/BY WC
         */
        public static final int NONE = 0;

        public static final int BY_TEAM = 1;

        public static final int BY_WC = 2;
    }

    /**
     * Code 0 works in advance and code 1 in real time. An unset int field reads as 0, which
     * selects IN_ADVANCE.
     */
    public static final class Masp0004
    {

        /**
         * 0/IN ADVANCE、1/REAL TIME
         */
        public static final int IN_ADVANCE = 0;

        public static final int REAL_TIME = 1;
    }

    /**
     * Masp0005 to Masp0008 all use the same 0/1 coding. Any value other than 0 or 1 matches
     * neither constant.
     */
    public static final class Masp0005
    {

        /**
         * 0/No、1/YES
         */
        public static final int NO = 0;

        public static final int YES = 1;
    }

    /**
     * Masp0006, like Masp0005, Masp0007 and Masp0008, is a separate class with NO 0 and YES 1, so
     * each key's value is compared with its own class.
     */
    public static final class Masp0006
    {

        /**
         * 0/No、1/YES
         */
        public static final int NO = 0;

        public static final int YES = 1;
    }

    public static final class Masp0007
    {

        /**
         * 0/No、1/YES
         */
        public static final int NO = 0;

        public static final int YES = 1;
    }

    public static final class Masp0008
    {

        /**
         * 0/No、1/YES
         */
        public static final int NO = 0;

        public static final int YES = 1;
    }

    /**
     * The job types run from 1 to 5, and 0 is not one of them.
     */
    public static final class Masp0009
    {

        /**
         * 1/WC JOB、2/TEAM JOB、3/DEV JOB、4/WU JOB、5/EM JOB
         */
        public static final int WC_JOB = 1;

        /**
         * TEAM_JOB is 2 and WC_JOB is 1 here, while Masp0003 has BY_TEAM 1 and BY_WC 2. The order
         * of team and WC is reversed between the two keys, so a 1 means WC under MASP0009 but team
         * under MASP0003.
         */
        public static final int TEAM_JOB = 2;

        public static final int DEV_JOB = 3;

        /**
         * WU_JOB is 4. The job types run from WC_JOB 1 to EM_JOB 5 without a gap, so a range check
         * 1 <= value <= 5 covers every named type.
         */
        public static final int WU_JOB = 4;

        /**
         * Code 5 is the last job type.
         */
        public static final int EM_JOB = 5;
    }

    /**
     * Code 0 confirms automatically, so an unset int field reads as AUTO_CFM.
     */
    public static final class Masp0010
    {

        /**
         * 0/AUTO CFM 、1/MAN CFM
         */
        public static final int AUTO_CFM = 0;
        /**
         * MAN_CFM at 1 must be stored to require manual confirmation. An unassigned int stays at
         * AUTO_CFM.
         */
        public static final int MAN_CFM = 1;
    }

    /**
     * Code 0 skips the check and code 1 performs it.
     */
    public static final class Masp0011
    {

        /**
         * 0:不检查，1：检查
         */
        public static final int NOT = 0;
        /**
         * YES is 1, the same 0/1 layout as Masp0012 to Masp0018. Each of those is a separate
         * class, and for all of them the checking option is the nonzero one.
         */
        public static final int YES = 1;
    }

    /**
     * Code 1 requires the feed confirmation to be OK before the point-input job can end.
     */
    public static final class Masp0012
    {

        /**
         * 投点作业结束是否必须投料确认OK 0：不检查，1：检查
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 1 lets batch assignment of staff span several orders. Code 0 keeps it to a single
     * order.
     */
    public static final class Masp0013
    {

        /**
         * 1-人员 批量分配支持多制令 0-不支持多制令
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 0 is manual label printing and code 1 is automatic.
     */
    public static final class Masp0014
    {

        /**
         * SMT标签打印自动/手动切换 0-手动 1-自动
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 1 feeds Reflow material as it is drawn, instead of feeding it all at once after
     * drawing.
     */
    public static final class Masp0015
    {

        /**
         * 开启后，Reflow领料自动投料，不用领完再一次性投料 0 关 1开
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 1 lets printing take production from several printers.
     */
    public static final class Masp0016
    {

        /**
         * 1：开启后，印刷支持多印刷机撷取生产
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 1 allows a batch number and receipt date to be set on stencils that have no interface.
     */
    public static final class Masp0017
    {

        /**
         * 钢板无接口是否可设置批次号和收货日期
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * Code 1 lets a process job be continued.
     */
    public static final class Masp0018
    {

        /**
         * 工序作业是否支持续作业
         */
        public static final int NOT = 0;
        public static final int YES = 1;
    }

    /**
     * This class holds no code set, only a default warning value of 5. No unit is given here.
     */
    public static final class Masp0019
    {

        /**
         * 默认预警值
         */
        public static final int DEFAULT = 5;
    }

    /**
     * Code 1 orders by order creation date and code 2 by delivery date.
     */
    public static final class Masp0020
    {

        /**
         * 排产需求制令排序规则设置 1:制令创建日期 2:交期
         */
        public static final int BY_MO_CREATE_DATE = 1;

        /**
         * BY_MO_DELIVERY_DATE is 2 and BY_MO_CREATE_DATE is 1, so an int that was never assigned
         * matches neither ordering rule.
         */
        public static final int BY_MO_DELIVERY_DATE = 2;
    }

    /**
     * MANUAL is 1 and AUTO is 2, so 0 belongs to neither.
     */
    public static final class Masp0021
    {

        /**
         * 排产需求制令是否默认勾选排产
         */
        public static final int MANUAL = 1;

        /**
         * AUTO is 2 here, 0 in Mesp0020 and 1 in Mesp0071. The name AUTO has a different number in
         * each of these keys, so a stored value means something only together with its key.
         */
        public static final int AUTO = 2;
    }
}

/**
 * 设备模板类型的代码值
 */  
public static class DmdType
{
    
    /**
     * 通用类别： 1
     */
    public static final int GENERAL_CLASSIFY = 1;
    
    /**
     * SMT
     */ 
    public static final int DEVMD_SMT = 2;
    
    /**
     * SILK
     */
    public static final int DEVMD_SILK = 3;
    
    /**
     * 后插
     */
    public static final int DEVMD_PLUGIN = 4;
    /**
     * 烤箱
     */
    public static final int DEVMD_BAKE_BOX = 5;
    
    /**
     * 回焊焊机
     */
    public static final int DEVMD_HWHS_BOX = 6;
    
    /**
     * AGV
     */
    public static final int DEVMD_AGV =7;
    
    /**
     * 堆垛机
     */
    public static final int DEVMD_STACKER =8;
    
    /**
     * 电梯
     */
    public static final int DEVMD_LIFT =9;
    
    /**
     * 热处理炉
     */
    public static final int HEAT_TREATMENT_FURNACE=10;
    
    /**
     * PLS系统
     */
    public static final int PLS=11;
}

/**
 * 代码-项目id
 */
public static class ProAnaId
{
    
    /**
     * 松下CM
     */
    public static final String PANASONIC_CM="SPRO001";
    /**
     * 松下NPM
     */
    public static final String PANASONIC_NPM="SPRO002";
    /**
     * 松下BM
     */
    public static final String PANASONIC_BM="SPRO013";
    /**
     * JUKI
     */
    public static final String JUKI="SPRO003";
    /**
     * 西门子
     */
    public static final String XIEMENS="SPRO004";
    /**
     * SAMSUNG
     */
    public static final String SAMSUNG="SPRO005";
    /**
     * FUJIFILM
     */
    public static final String FUJIFILM="SPRO006";
    /**
     * UNIVERSAL
     */
    public static final String UNIVERSAL="SPRO007";
    /**
     * YAMAHA
     */
    public static final String YAMAHA="SPRO008";
    /**
     * PHILIPS
     */
    public static final String PHILIPS="SPRO009";
    /*
     * ZHX
     */
    public static final String ZHX = "SPRO011";
    /*
     * HANHUA
     */
    public static final String HANHUA = "SPRO012";
    /*
     * WL
     */
    public static final String WL = "SPRO014";
    /**
     * 联益
     */	
    public static final String LY = "SPRO016";    

    
}

/**
 * 设备状态 1/使用中,2/备用,3/保养,4/修理,5/异常,6/报废,
 * 7/盘点,8/Bad,9/Correct,10/Return Bill,11/Lost,12/Lock
 */
public static class DevStat
{

    /**
     * 使用中
     */
    public static final int IN_USE = 1;

    /**
     * 备用
     */
    public static final int LAY_IDLE = 2;

    /**
     * 保养
     */
    public static final int MAINTAIN = 3;

    /**
     * 修理
     */
    public static final int REPAIR = 4;

    /**
     * 异常
     */
    public static final int ABNORMAL = 5;

    /**
     * 报废
     */
    public static final int SCRAP = 6;

    /**
     * 盘点
     */
    public static final int CHECKOUT = 7;

    /**
     * Bad 
     */
    public static final int BAD = 8;

    /**
     * Correct
     */
    public static final int CORRECT = 9;

    /**
     * Return Bill
     */
    public static final int RETURN_BILL = 10;

    /**
     * Lost
     */
    public static final int LOST = 11;

    /**
     * Lock
     */
    public static final int LOCK = 12;
}

/**
 * 颜色类别 0/普通,1/灯灭,2/绑Store Loc
 */
public static class SwhColourCls
{
	
    /**
     * 普通
     */
    public static final int COMMON= 0;
    
    /**
     * 灯灭
     */
    public static final int LIGHT_OFF= 1;
    
    /**
     * 绑Store Loc   
     */
    public static final int BIND_STORELOC= 2;
}

/**
 * 供应商物料管理方式
 */
public static class SupmtrlManage
{

    /**
     * Same Supplier Manager
     */
    public static final int SAME_SUP_MGR = 0;

    /**
     * PO+LPN Barcode+ASN
     */
    public static final int PO_LPN_BOX_ASN = 1;

    /**
     * PO+ASN
     */
    public static final int PO_ASN = 2;

    /**
     * PO
     */
    public static final int PO = 3;

    /**
     * PO+LPN+ASN
     */
    public static final int PO_LPN_ASN = 4;
}

/**
 * 设备创建来源
 */
public static class DevSrcType
{

    /**
     * MANUAL 手工
     */
    public static final int MANUAL = 0;

    /**
     * INCOMING 进货
     */
    public static final int INCOMING = 1;

    /**
     * OTHER 其他
     */
    public static final int OTHER = 2;
}

/**
 * Feeder绑定类型
 */
public static class FedBindType
{
	
	/**
	 * 不确定
	 */
	public static final int UNKNOWN = 0;
	
	/**
	 * 1/单Feeder
	 */
	public static final int SINGLE_FEEDER = 1;
	
	/**
	 * 2/多Feeder
	 */
	public static final int MULTIPLE_FEEDER = 2;
}

/**
 * 防呆方式
 */
public static class ErrProofType
{
	
	/**
	 * 不管控	UNCONTROL
	 */
	public static final int UNCONTROL = 0;
	
	/**
	 *扫描Feeder位置	SCAN_FEEDER_POS
	 */
	public static final int SCAN_FEEDER_POS = 1;
	
	/**
	 *扫描Feeder条码	SCAN_FEEDER_CODE
	 */
	public static final int SCAN_FEEDER_CODE = 2;
	
	/**
	 *扫描Feeder位置+条码	SCAN_FEEDER_POS_CODE
	 */
	public static final int SCAN_FEEDER_POS_CODE = 3;
}

/**
 * 连板类型
 */
public static final class JoinlType
{

    /**
     * 未知
     */
    public static final int UNKNOWN = 0;

    /**
     * 扫描LPN
     */
    public static final int SCAN_FEEDER_LPN = 1;

    /**
     * 扫描条码
     */
    public static final int SCAN_FEEDER_CODE = 2;

}

/**
 * 自动上料类型 0/不支持 1/Full Automatic 2/Semi-Automatic
 */
public static final class AutoLdType
{

    /**
     * 不支持
     */
    public static final int UNSUPPER = 0;

    /**
     * Full Automatic
     */
    public static final int FULL_AUTOMATIC = 1;

    /**
     * Semi-Automatic 
     */
    public static final int SEMI_AUTOMATIC = 2;

}

/**
 * 库存类别
 */
public static final class StoreType
{

    /**
     * Good
     */
    public static final int GOOD = 1;

    /**
     * Bad
     */
    public static final int BAD = 2;

    /**
     * Scrap
     */
    public static final int SCRAP = 3;

    /**
     * DJ
     */
    public static final int DJ = 4;
}

/**
 * 属性类型
 */
public static final class PptType
{

    /**
     * 品号/治具号码
     */
    public static final int MTRL = 1;

    /**
     * 其它
     */
    public static final int OTHER = 2;
}

/**
 * 治具类别
 */
public static final class MmdType
{

    /**
     * 普通治具
     */
    public static final int GENERAL = 0;

    /**
     * MTooling
     */
    public static final int MTOOL = 1;

    /**
     * Stencil
     */
    public static final int STENCIL = 2;

    /**
     * Scraper
     */
    public static final int SCRAPER = 3;

    /**
     * Cutter
     */
    public static final int CUTTER = 4;

    /**
     * 钻孔刀挂板
     */
    public static final int DRILL = 5;

    /**
     * 锣刀挂板
     */
    public static final int GONG_KNIVES = 6;

    /**
     * 假板与测试板
     */
    public static final int DUMMY_PLATE = 7;

    /**
     * 活化板
     */
    public static final int ACTIVATION_PLATE = 8;

    /**
     * 注塑模具
     */
    public static final int INJECTION_MOLD = 9;
}

/**
 * 设备管理模板类型
 */
public static final class EamMdType
{
    
    /**
     * 通用类别：
     */
    public static final int GENERAL = 1;
    
    /**
     * SMT设备类别
    */
    public static final int DEVMD_SMT = 2;
    /**
     * 丝印设备类别
     */
    public static final int DEVMD_SILK = 3;
    /**
     *后插设备类别
     */
    public static final int DEVMD_PLUGIN = 4;
    /**
     * 制令用料类 
     */
    public static final int DEVMD_MO_GENERAL=20;
    /**
     * Mtool设备类别
     */
    public static final int MTOOL_MD= 21;
    /**
     *  SCRAPER设备类别
     */
    public static final int SCRAPER= 22;
    /**
     *  STENCIL设备类别
     */
    public static final int STENCIL=23;
    /**
     *  CUTTER设备类别
     */
    public static final int CUTTER=24;
    /**
     * 备用SCRAPER设备类别
     */
    public static final int SPARE_SCRAPER=41;
    /**
     * FEEDER设备类别
     */
    public static final int FEEDER=42;
}

/**
 * 设备管理模板类型（治具类）
 */
public static final class EamMdTypeTwo
{
    
    /**
     * 通用类别：
     */
    public static final int GENERAL = 20;
    /**
     * Mtool设备类别
     */
    public static final int MTOOL_MD= 21;
    /**
     *  SCRAPER设备类别
     */
    public static final int SCRAPER= 22;
    /**
     *  STENCIL设备类别
     */
    public static final int STENCIL=23;
    /**
     *  CUTTER设备类别
     */
    public static final int CUTTER=24;
}

/**
 * 位置状态
 */
public static final class LocStat
{

    /**
     * 在线
     */
    public static final int IN = 1;

    /**
     * off Line
     */
    public static final int OUT = 2;
}

/**
 * QC Status
 *
 */
public static final class QltyStat
{

    /**
     * Unknown
     */
    public static final int UNKNOWN = 1;

    /**
     * Good
     */
    public static final int GOOD = 2;

    /**
     * Bad
     */
    public static final int BAD = 3;

}

/**
 * MSD状态
 */
public static class MsdStat
{

    /**
     * 旧料
     */
    public static final int OLD_PACK = 0;

    /**
     * 解包完成
     */
    public static final int UNPACKING = 1;

    /**
     * 烘烤完成
     */
    public static final int BAKE = 2;

    /**
     * 重新包装完成
     */
    public static final int PACKING = 3;

    /**
     * HWHS Box
     */
    public static final int HWHS_BOX = 4;
}

/**
 * 治具状态
 */
public static final class MtoolStat
{

    /**
     * 正常
     */
    public static final int NORMAL = 0;

    /**
     * 待保养
     */
    public static final int UPKEEP = 1;

    /**
     * 待修理
     */
    public static final int MAINTAIN = 2;

    /**
     * 待报废
     */
    public static final int SCRAP = 3;

    /**
     * 盘点
     */
    public static final int CHECKOUT = 4;

    /**
     * Correct
     */
    public static final int CORRECT = 5;

    /**
     * 不良
     */
    public static final int BAD = 6;

    /**
     * 退回
     */
    public static final int RETURN_BILL = 7;

    /**
     * 遗失
     */
    public static final int LOST = 8;
}

/**
 * TableName
 *
 */
public static final class TableName
{

    /**
     * 制令表
     */
    public static final String BS_MO = "bs_mo";

    /**
     * 制令排产
     */
    public static final String BS_MO_SCHED = "bs_mo_sched";

    /**
     *物料信息
     */
    public static final String BS_MTRL = "bs_mtrl";

    /**
     * 客户信息
     */
    public static final String BS_CUST = "bs_cust";

    /**
     * 供应商信息
     */
    public static final String BS_SUP = "bs_sup";

    /**
     * 客户与物料关联
     */
    public static final String BS_CUST_MTRLTF = "bs_cust_mtrltf";

    /**
     * 自定义参数表
     */
    public static final String CUSTOMIZE = "customize";
}

/** 
 * 治具来源类型
 */ 
public static final class MtoolSrcType
{ 
    
    /** 
     * 手工   
     */ 
    public static final int MANYALLY = 0; 
    
    /** 
     * 进货 
     */ 
    public static final int IN_WAREHOUSE = 1; 
    
    /** 
     * 其他 
     */ 
    public static final int OTHER = 2; 
}

/** 
 * 设备治具点检状态
 */ 
public static final class MdtPasStat
{ 
    
    /** 
     * 未知
     */ 
    public static final int UNKNOWN = 0; 
    
    /** 
     * 保养后点检 
     */ 
    public static final int CHECKED_AFTER_MAINTAIN = 1; 
    
    /** 
     * 收货前点检 
     */ 
    public static final int CHECKED_BEFORE_RECEIVING = 2; 
    
    /** 
     * 归还后点检 
     */ 
    public static final int CHECKED_AFTER_RETURN = 3;
    
    /**
     * 物料入库检 
     */
    public static final int MATERIAL_WAREHOUSING_INSPECTED= 4;
}

/** 
*位置类型  
*/ 
public static final class PosType
{ 
 
  /** 
   * 未定义   
   */ 
  public static final int UNDEFINED = 0; 
 
  /** 
   * 料带 
   */ 
  public static final int RIBBON = 1; 
   
  /** 
   * 托盘 
   */ 
  public static final int THE_TRAY = 2; 

  /** 
   * 管装 
   */ 
  public static final int TUBE_STRONG = 3; 

  /** 
   * 手贴 
   */ 
  public static final int HAND_POST = 4; 
}

/**
 * 轨道数
 */
public static class TrackNum
{
	
	/**
	 * 不开轨
	 */
	public static final int NOT = 0;
	
	/**
	 * 1轨
	 */
	public static final int TRACE_ONE = 1;
	
	/**
	 * 2轨
	 */
	public static final int TRACE_TWO = 2;
}

/**
 * 产线类型
 */
public static final class PlType
{
    
    /**
     * 设备
     */
    public static final int DEV = 0;
    
    /**
     * 人员
     */
    public static final int HUMAN = 1;
}

/**
 * 工序种别
 */
public static final class PhaseType
{
    
    /**
     * 一般
     */
    public static final int COMMON = 1;
    /**
     * SMT
     */
    public static final int SMT = 2;
    /**
     * 不属IMS系统
     */
    public static final int NOT_IMS = 3;
    /**
     * PCB
     */
    public static final int PCB =4;
    /**
     * MAS
     */
    public static final int MAS =5;
}

/**
 * 作业资源类型
 */
public static final class CalResType
{
    
    /**
     * 设备
     */
    public static final int PL = 1;
    
    /**
     * 人员
     */
    public static final int WU = 2;
}

/**
 * 设备轨道模式
 */
public static class DevModel
{
    
    /**
     * The track-mode codes run from 0 to 3, and the two single-track modes are 2 and 3.
     */
    public static final int NOT = 0;
    
    /**
     * TRACE_TWO is 1 here, while TrackNum gives TRACE_ONE 1 and TRACE_TWO 2. A track count from
     * TrackNum read with DevModel names lands on a different mode: TrackNum.TRACE_TWO, which is 2,
     * equals TRACE_SINGLE_MODE_ONE here.
     */
    public static final int TRACE_TWO = 1;
    
    /**
     * TRACE_SINGLE_MODE_ONE 2 and TRACE_SINGLE_MODE_TWO 3 are the two top codes. A test value >=
     * TRACE_SINGLE_MODE_ONE matches both single-track modes and leaves out NOT and TRACE_TWO.
     */
    public static final int TRACE_SINGLE_MODE_ONE = 2;
    
    public static final int TRACE_SINGLE_MODE_TWO = 3;
}

/**
 * SMT物料Location来源
 */
public static final class SmtMtrllocSrc
{
    /**
     * 设备程式
     */
    public static final int DEV_PROGRAM = 0;
    
    
    /**
     * 虚拟物料Location
     */
    public static final int VIRTUAL_MTRLLOC = 1;
}

/**
 * SMT配件类别
 */
public static final class SmdType
{
    
    /**
     * 通用类别：
     */
    public static final int GENERAL_CLASSIFY = 1;
    
    /**
     * Feeder
     */
    public static final int FEEDER = 2;
    
    /**
     * 挂篮
     */
    public static final int HANG_BASKET = 3;
    
    /**
     * 飞靶
     */
    public static final int SKEET_TARGET = 4;
    
    /**
     * 托盘
     */
    public static final int TRAY = 5;
}

/**
 * 配件管理方式
 */
public static final class SmdMgType
{
    
    /**
     * 数量管控
     */
    public static final int QUANTITATIVE_MANAGEMENT = 1;
    
    /**
     *  ID管控
     */
    public static final int ID_MANAGEMENT = 2;
    
}

/**
 * 配件维修类型
 */
public static final class SmdRpType
{
    
    /**
     * 维修
     */
    public static final int REPAIR = 1;
    
    /**
     * 不维修
     */
    public static final int UN_REPAIR = 2;
}

/**
 * 上料方式
 */
public static final class FeedType
{
    
    /**
     * 单通道上料
     */
    public static final int SINGLE_FEED = 1;
    
    
    /**
     * 二合一上料
     */
    public static final int TWO_IN_ONE = 2;
    
    
    /**
     * 三合一上料
     */
    public static final int THREE_IN_ONE = 3;
}

/**
 * 备品状态
 */
public static final class SpareStat
{

    /**
     * 正常
     */
    public static final int NORMAL = 0;

    /**
     * 待保养
     */
    public static final int UPKEEP = 1;

    /**
     * 待修理
     */
    public static final int MAINTAIN = 2;

    /**
     * 待报废
     */
    public static final int SCRAP = 3;

    /**
     * 盘点
     */
    public static final int CHECKOUT = 4;

    /**
     * Correct
     */
    public static final int CORRECT = 5;

    /**
     * 不良
     */
    public static final int BAD = 6;

    /**
     * 退回
     */
    public static final int RETURN_BILL = 7;

    /**
     * 遗失
     */
    public static final int LOST = 8;
}

/**
 * 备品来源类型
 */
public static final class SpareSrcType
{ 
 
	/** 
	 * MANUAL 手工 
	 */ 
	public static final int MANUAL = 0; 
 
	/** 
	 * INCOMING 进货 
	 */ 
	public static final int INCOMING = 1; 
 
	/** 
	 * OTHER 其他 
	 */ 
	public static final int OTHER = 2; 
}

/**
 * 台车与设备关联状态
 */
public static final class SwhdevLocStat
{
    
    /**
     * 在库中
     */
    public static final int IN_STOCK = 0;
    
    
    /**
     * 在线
     */
    public static final int ON_LINE = 1;
}

/**
 * 排产需求项目代码
 */
public static final class ProSchCode
{
    
    /**
     * 排产需求-订单数量
     */
    public static final String PRO0100 = "PRO0100";
    
    /**  
     * 排产需求-排产数量
     */
    public static final String PRO0101 = "PRO0101";

    /** 
     * 排产需求-延期天数
     */
    public static final String PRO0102 = "PRO0102";

    /**    
     * 排产需求-优先级
     */
    public static final String PRO0103 = "PRO0103";

    /**
     * 排产需求-加急分数
     */
    public static final String PRO0104 = "PRO0104";

    /**
     * 排产需求-交期
     */
    public static final String PRO0105 = "PRO0105";

    /**
     * 排产需求-多制令
     */
    public static final String PRO0106 = "PRO0106";
    
    /**
     * 排产需求-机种
     */
    public static final String PRO0001 = "PRO0001";
    
    /**
     * PRO0002 to PRO0008 carry no description. As with the other project codes, each value equals
     * its constant name.
     */
    public static final String PRO0002 = "PRO0002";
    
    /**
     * PRO0001 to PRO0008 form a run of eight. The other project codes begin at PRO0100, so PRO0009
     * to PRO0099 have no constant here.
     */
    public static final String PRO0003 = "PRO0003";
    
    public static final String PRO0004 = "PRO0004";
    
    public static final String PRO0005 = "PRO0005";
    
    public static final String PRO0006 = "PRO0006";
    
    public static final String PRO0007 = "PRO0007";
    
    public static final String PRO0008 = "PRO0008";
    
}

/**
 * 性别
 */
public static final class Xb
{
    
    /**
     * 男
     */
    public static final int MAN = 1;
    
    /**
     * 女
     */
    public static final int WOMAN = 2;
}

/**
 * 婚姻状态
 */
public static final class MarStat
{
    
    /**
     * 未输入
     */
    public static final int UNKNOWN = 0;
    
    
    /**
     * 未婚
     */
    public static final int UNMARRIED = 1;
    
    
    /**
     * 已婚
     */
    public static final int MARRIED = 2;
}

/**
 * 在职状态
 */
public static class Stat
{
    
    /**
     * 在职
     */
    public static final int INCUMBENCY = 1;
    
    
    /**
     * 离职
     */
    public static final int QUIT = 2;
}

/**
 * 学历
 */
public static class EduStat
{
    
    /**
     * 未输入
     */
    public static final int UNKNOWN = 0;
    
    
    /**
     * 小学
     */
    public static final int PRIMARY_EDUCATION = 1;
    
    
    /**
     * 初中
     */
    public static final int JUNIOR_EDUCATION = 2;
    
    /**
     * 高中
     */
    public static final int HIGH_EDUCATION = 3;
    
    /**
     * 专科
     */
    public static final int JUNIOR_COLLEGE = 4;
    
    /**
     * 本科
     */
    public static final int UNDERGRADUATE = 5;
    
    /**
     * 硕士
     */
    public static final int MASTERSHIP = 6;
    
    /**
     * 博士
     */
    public static final int DOCTOR = 7;
    
}

/**
 * 供应商管理方式
 */
public static final class SupManage
{
    
    /**
     *  未知
     */
    public static final int UNKNOWN=0;
    
    /**
     *  PO+LPN Barcode+DN
     */
    public static final int PO_LPN_BOXCODE_DN=1;
    
    /**
     *  PO+DN
     */
    public static final int PO_DN=2;
    
    /**
     * PO
     */
    public static final int PO=3;
    
    /**
     * PO+LPN+DN
     */
    public static final int PO_LPN_DN=4;
}

/**
 * 认证状态
 */
public static final class AutheState
{
    /**
     * 是
     */
    public static final int YES_AUTHE=0;
    
    /**
     * 待审核
     */
    public static final int STAY_AUDIT=1;
    
    
    /**
     * 否
     */
    public static final int NO_AUTHE=2;
}

/**
 * 智能仓设备类型
 */
public static final class SwhDmdType
{
    
    /**
     * 智能仓    0
     */
    public static final int SMART_WHSE = 0;
    
    /**
     * 轻型料架    1
     */
    public static final int LIGHT_SHELF= 1;
    
    /**
     * CTU料架     2
     */
    public static final int CTU_SHELF= 2;
    
    /**
     * 实体料架    3
     */
    public static final int SOLID_SHELF= 3;
    
    
    /**
     * 电感料架    4
     */
    public static final int INDUCT_SHELF= 4;
    
    
    /**
     * 智慧中心库    5
     */
    public static final int SMART_CENTER_STORE= 5;
}

/**
 * 智能仓设备品牌
 */
public static final class SwhDmdBrand
{
    /**
     * Other                         0
     */
    public static final int OTHER = 0;
    
    /**
     * ZKU                             1
     */
    public static final int ZKU= 1;
    
    /**
     * HOFON                                      2
     */
    public static final int HOFON= 2;
    
    /**
     * GDFS                              3
     */
    public static final int GDFS= 3;
    
    
    /**
     * NOC                                  4
     */
    public static final int NOC= 4;
    
    
    /**
     * SWISSMIC                                    5
     */
    public static final int SWISSMIC= 5;
}

/**
 *  WuType
 *
 */
public static final class WuType
{
    
    /**
     * 设备
     */
    public static final int DEV = 0;
    
    /**
     * 人员
     */
    public static final int HUMAN = 1;
    
    
}

/**
 * 点检表类型
 */
public static class ClLevType
{
    
    /**
     * Undefined
     */
    public static final int UNDEFINED = 0;
    
    /**
     * Inspection Points
     */
    public static final int INSPECTION= 1;
    /**
     * Inner
     */
    public static final int INNER= 2;
}

/**
 * 上板重复控制方式
 */
public static class LbwpDpartType
{
    
    /**
     * 不控制
     */
    public static final int NOT = 0;
    
    /**
     * 不允许重复上板
     */
    public static final int STRICT = 1;
}

/**
 * 板面标识 Top & Bot
 */
public static final class SideFlag
{

    /**
     * 板面Top面
     */
    public static final int TOP = 1;

    /**
     * 板面Bot面
     */
    public static final int BOT = 2;

}

/**
 * 导入类型
 */
public static final class ImpType
{

    /**
     * BOM
     */
    public static final int BOM = 1;

    /**
     * 点位
     */
    public static final int POINT = 2;

}

/**
 * 储位类型
 */
public static class StorelocType
{

    /**
     * 1: 固定 Location
     */
    public static final int FIXED = 1;

    /**
     * 2: 可移动 Location
     */
    public static final int MOVE = 2;

    /**
     * 3: DJ Location
     */
    public static final int DJ = 3;
}

/**
 * 齐料状态
 */
public static class MtrlfullStat
{
  
  /**
   * 1:全料件    
   */
  public static final int FULL =1;
  
  /**
   * 2: Pre Full 
   */
  public static final int PRE_FULL =2;
  
  /**
   * 3:非全料件    
   */
  public static final int NOT =3;
  
}

/**
 *  Location状态
 */
public static final class SwhLocStat
{
    
    /**
     * Unknown
     */
    public static final int UN_KNOWN= 0;
    
    /**
     * OK
     */
    public static final int OK= 1;
    
    /**
     * Executing
     */
    public static final int EXEC= 2;
}

/**
 *  操作面
 */
public static final class SwhOptSide
{
    /**
     * 未定义
     */
    public static final int UNDEFINED = 0;
    
    /**
     * 正面
     */
    public static final int POSITIVE_SIDE = 1;
    
    /**
     * 背面
     */
    public static final int BACK_SIDE = 2;
}

/**
 *STORELOCCLASS
 *
 */
public static final class StorelocClass
{
    /**
     * 只用固定点位
     */
    public static final int APPOINT = 1;
    /**
     * 先使用固定点位，如果没有则用默认点位
     */
    public static final int APPOINT_AND_DEFAULT = 2;
    /**
     * 使用默认点位
     */
    public static final int DEFAULT = 3;
}

/**
 * SKU来源类型
 */
public static class SkuSrcType
{
    
    /**
     * 自动
     */
    public static final int AUTO = 1;

    /**
     * 手动
     */
    public static final int MANUAL = 2;
}

/**
 * SKU特殊类型
 */
public static class SkuTypeSpcl
{
    
    /**
     * 0 为一般型
     */
    public static final int GENERAL = 0;
    
    /**
     * Codes 1 and 2 carry no description. Code 0 is the general type and 3 the BOM version.
     */
    public static final int IMS_FIXED_LED = 1;
    
    /**
     * IMS_FIXED_MPWORK at 2 sits between IMS_FIXED_LED at 1 and BOM_VER at 3. The four special
     * types run 0 to 3 without a gap, and an unassigned int reads as GENERAL.
     */
    public static final int IMS_FIXED_MPWORK = 2;
    
    /**
     * 3 BOM版本
     */
    public static final int BOM_VER = 3;
}

/**
 * 标签规则类型
 */
public static class LabelType {
	/**
	 * Sequence LPN
	 */
	public static final int SEQ_LPN = 1;
	 /** 
     * Container LPN
     */ 
	public static final int CONTAINER_LPN = 2;
	 /** 
     * Customer Back LPN
     */ 
	public static final int CUST_BACK_LPN = 3;
	 /** 
     * Material LOT 4
     */ 
	public static final int MTRL_LOT = 4;
	 /** 
     * MO LOT 5
     */ 
	public static final int MO_LB = 5;
	
	 /** 
     * Device LPN
     */ 
	public static final int DEV_LPN = 6;
	/** 
     * MTooling LPN
     */ 
	public static final int MTOOL_LPN = 7;
	/** 
     * Spare LPN
     */ 
	public static final int SPARE_LPN = 8;
	/** 
	 * SG LPN
	 */ 
	public static final int SG_LPN = 10;
}

/**
 * 流水码进制
 */
public static final class SnCode
{

    /**
     * 十进制
     */
    public static final int DECIMAL = 1;

    /**
     * 十六进制
     */
    public static final int HEX = 2;

    /**
     * 三十二进制
     */
    public static final int BASE32 = 3;

    /**
     * 三十六进制
     */
    public static final int BASE36 = 4;

}

/**
 * 标签字段类别
 */
public static final class LbFieldCls
{
    
    /**
     * BsLabelRuleHd
     */
    public static final int BS_LABEL_RULE_HD = 1;
    
    /**
     * BsIdQrcode                                    
     */
    public static final int BS_ID_QRCODE = 2;
}

/**
 * 排班类型
 */
public static class ShiftType
{

    /**
     * Shift Type 1/Day 2/Week
     */
    public static final int DAY = 1;

    /**
     * Code 2 schedules by week and code 1 by day.
     */
    public static final int WEEK = 2;
}

/**
 * 星期
 */
public static class Wday
{

    /**
     * 星期一
     */
    public static final int MONDAY = 1;

    /**
     * 星期二
     */
    public static final int TUESDAY = 2;

    /**
     * 星期三。
     */
    public static final int WEDNESDAY = 3;

    /**
     * 星期四。
     */
    public static final int THURSDAY = 4;

    /**
     * 星期五。
     */
    public static final int FRIDAY = 5;

    /**
     * 星期六。
     */
    public static final int SATURDAY = 6;

    /**
     * 星期日。
     */
    public static final int SUNDAY = 7;
}

  // MN池类型
  public static final class MnpoolType {
    /**
     * Every group in this class holds static final int or String constants initialised with
     * literals, which Java copies into each class that reads them at compile time. After changing
     * a value, every user must be recompiled or it keeps the old number. This group starts at 1
     * with no 0, so an int field left at its default of 0 matches none of these types.
     */
    public static final int MO = 1;
    public static final int OUT = 2;
    /**
     * OTHER at 3 is the last pool type, so a test 1 <= value <= OTHER covers MO, OUT and OTHER and
     * leaves out an unassigned 0.
     */
    public static final int OTHER = 3;
  }

  /**
   * MpStatT holds only two of the names LpnMpStat uses, at the same numbers. It is declared
   * without final, so it can be subclassed, unlike MnpoolType just above.
   */
  public static class MpStatT {
    /**
     * Values 0 and 2 are the same numbers as LpnMpStat.UNKNOWN and LpnMpStat.RACK, and value 1 has
     * no constant in this group. Because all these groups are plain ints, comparing a status with
     * a constant from the wrong group still compiles and can match on the number alone.
     */
    public static final int UNKNOWN = 0;
    public static final int RACK = 2;
  }

  // 安排出库执行明细的来源类型
  public static class WplanSrcType {
    /**
     * Starts at 1 with no 0, so an unset int field of value 0 is neither manual nor other.
     */
    public static final int MANUAL = 1; // 手工
    /**
     * MANUAL 1 and OTHER 2 match ExamSrcType. DevSrcType and SpareSrcType put MANUAL at 0 and
     * OTHER at 2, so a stored 1 means manual here but INCOMING there.
     */
    public static final int OTHER = 2; // 其他
  }

  // LpnMp信息的状态
  public static class LpnMpStat {
    // 未知
    public static final int UNKNOWN = 0;
    // 联板
    public static final int MP = 1;
    // 在仓
    public static final int RACK = 2;
    // 已用完
    public static final int USEDUP = 3;
    // 待退仓
    public static final int STAY_BACK = 4;
    // 已退仓
    public static final int BACKED = 5;
    // 待转仓
    public static final int STAY_CHANGE = 6;
    // 已转仓
    public static final int CHANGED = 7;
  }

  // 退库类型
  public static class BkType {
    // 未知
    public static final int UNKNOWN = 0;
    // 出库取消
    public static final int OUT_CANCEL = 1;
    // 退料
    public static final int RETURN_MTRL = 2;
    // 线上拆分
    public static final int ONLINE_PART = 3;
    // 线上LPN合并
    public static final int ONLINE_LPN_MERGE = 4;
    // 借料
    public static final int BORROW = 5;
  }

  // LPN ITEM 物理反向数据相关的状态
  public static final class TfMStat {
    // 未知
    public static final int UNKNOWN = 0;
    // 待退仓
    public static final int STAY_BACK = 1;
    // 暂存
    public static final int TEMP_SAVE = 2;
    // 普通状态
    public static final int COMMON = 3;
    // 待联板
    public static final int STAY_MP = 4;
    // 已用完
    public static final int USEDUP = 5;
  }

  // 联板出库明细的出库方式
  public static final class MnOutWay {
    // 入库到存储位
    public static final int STORE_MP = 1;
    // PL自用
    public static final int PL_USE = 2;
    // PL借用
    public static final int PL_LEND = 3;
    // 维修自用
    public static final int REPAIR_USE = 4;
    // 供应给生产
    public static final int PROD_SUPPLY = 5;
  }

  // 电子标签类型
  public static class LbeleType {
    /**
     * Label types start at 1, so 0 is not a label type and an unset int field matches none of
     * them.
     */
    public static final int FIXED = 1; // 电子标签类型-固定编码
    public static final int SEQ = 2; // 电子标签类型-流水号
    public static final int CURRENT_TIME = 3; // 电子标签类型-本地当前时间
    /**
     * The non-label type is set apart at 10, and values 4 to 9 have no constant here. A range test
     * such as type <= CURRENT_TIME covers the three label kinds (1, 2, 3) and leaves this one out.
     */
    public static final int OTHER_ELE = 10; // 电子标签类型-非电子标签

  }

  // 库存分析数据类型
  public static class AnayInfoType {
    // 排程
    public static final int SCHED = 1;
    // 紧急排程
    public static final int FLASH_SCHED = 2;
    // 分析
    public static final int ANAY = 3;
    // 需求
    public static final int DEMAND = 4;
    // 工单
    public static final int WORK_ORDER = 5;
  }

  // 库存分析数据状态
  public static class AnayInfoStat {
    // 进行中
    public static final int PROGRESS = 1;
    // 完成
    public static final int COMPLETE = 2;
  }

  // 操作日志来源标识
  public static class OptSrcType {
    // 物料接收
    public static final int MATERIAL_RECEIVING = 1;
    // 收货确认
    public static final int MATERIAL_RECEIPT_CONFIRMATION = 2;
    // 存储绑定
    public static final int STORAGE_LOCATION_BINDING = 3;
    // 库存盘点
    public static final int INVENTORY = 4;
    // 库存调整
    public static final int STORAGE_ADJUSTMENT = 5;
    /**
     * This value has no description in this file; it keeps the run from 1 to 63 unbroken between 5
     * and 7.
     */
    public static final int SPLIT_IN_THE_LIBRARY = 6;
    // 回温
    public static final int WARM_UP = 7;
    // 搅拌
    public static final int STIR = 8;
    // 粘度测试
    public static final int ADHESION_TEST = 9;
    // 冷冻
    public static final int FROZEN = 10;
    // 联/拆板
    public static final int MN_MP = 11;
    // 出库取消
    public static final int OUT_CANCEL = 12;
    // 其他物料
    public static final int OTHER_MN = 13;
    // 物料损坏
    public static final int BAD_MN = 14;
    // 供应商退货申请
    public static final int SUPPLIER_RETURN_REQUISITION = 15;
    // 物料报废申请
    public static final int SCRAP_REQUISITION = 16;
    // 客退申请
    public static final int CUSTOM_REQUISITION = 17;
    // 波次挑料
    public static final int WAVE_PICK = 18;
    // 出库品质确认
    public static final int CONFIRMATION_OF_OUTBOUND_QUALITY = 19;
    // 单据类退料
    public static final int DOCUMENT_CLASS_RETURN = 20;
    // 单据类不良退料
    public static final int RETURN_OF_DEFECTIVE_DOCUMENTS = 21;
    // 调拨挑料
    public static final int TRANSFER_PICKING = 22;
    // 首套备料
    public static final int FIRST_SET_OF_MATERIAL_PREPARATION = 23;
    // 低位预警备料
    public static final int LOW_WARNING_PREPARATION = 24;
    /**
     * This value has no description in this file; like every code in this group, it must stay
     * unique within OptSrcType.
     */
    public static final int HETEROGENEOUS = 25;
    // 齐套工单备料
    public static final int COMPLETE_MO_PREPARATION = 26;
    // 非IMS类备料
    public static final int NOT_IMS_CLASS_PREPARATION = 27;
    // 返工备料
    public static final int REWORK_PREPARATION = 28;
    // 研发挑料
    public static final int R_D_PICKING = 29;
    // 维修挑料
    public static final int REPAIR_PICKING = 30;
    // 生产投料
    public static final int PRODUCTION_FEEDS = 31;
    // 成品发货
    public static final int PRODUCT_SHIPMENT = 32;
    // 装箱
    public static final int PACK = 33;
    // 拆箱
    public static final int UNPACK = 34;
    // SMT类首套上料
    public static final int SMT_CLASS_FIRST_SET_OF_FEEDING = 35;
    // SMT类接料
    public static final int SMT_CLASS_SPLICING = 36;
    // 线上拆分
    public static final int ONLINE_SPIN_OFF = 37;
    // 线上LPN合并
    public static final int ONLINE_LPN_MERGE = 38;
    /**
     * TRAN_MTRL_QD at 39 and CLAIM at 42 carry no description in this file. Both lie inside the
     * unbroken run from 1 to 63, so their numbers are taken and a new code cannot reuse them.
     */
    public static final int TRAN_MTRL_QD = 39;
    // 排位表微调
    public static final int RANKINGS_TABLE_FINE_TUNING = 40;
    // 需求变更
    public static final int CHANGES_IN_REQUIREMENTS = 41;
    public static final int CLAIM = 42;
    // 工单退料
    public static final int MO_RETURN = 43;
    // 工单不良退料
    public static final int RETURN_OF_DEFECTIVE_MO = 44;
    // 挑料
    public static final int PICKING = 45;
    // SMT投产
    public static final int SMT_PUT_INTO_PRODUCTION = 46;
    // 调拨
    public static final int ALLOCATE = 47;
    // 借用
    public static final int RENT = 48;
    // 转换
    public static final int CONVERTING = 49;
    // smt手放投料
    public static final int SMT_HAND_PUT_FEEDING = 50;
    // smt tray盘投料
    public static final int SMT_TRAY_FEEDING = 51;
    // smt pcb板投料
    public static final int SMT_PCB_FEEDING = 52;
    // smt辅料投料
    public static final int SMT_AUXILIARY_MATERIAL_FEEDING = 53;
    // 线上物料盘点
    public static final int ONLINE_MATERIAL_COUNTING = 54;
    // 工单关闭
    public static final int MO_CLOSE = 55;
    // 非IMS退料
    public static final int NOT_IMS_RETURN = 56;
    // 通用类上料
    public static final int GENERAL_CLASS_FEEDING = 57;
    // 上料品质确认
    public static final int CONFIRMATION_OF_FEEDING_QUALITY = 58;
    // 无关联ERP出库
    public static final int NO_ASSOCIATED_ERP_OUTBOUND_WAREHOUSE = 59;
    // 计划数量调整
    public static final int PLAN_QUANTITY_ADJUSTMENTS = 60;
    // 工单取消
    public static final int MO_CANCELLATION = 61;
    // 工单完工
    public static final int MO_IS_COMPLETED = 62;
    /**
     * 63 closes the unbroken run from 1. Values 64 and 65 are not assigned and the list resumes at
     * 66. A new code must take an unused value, since two names with the same number cannot be
     * told apart by value.
     */
    public static final int CHECK_IN_THE_LIBRARY = 63;
    // 解绑库存位
    public static final int UNTIE_THE_STORAGE_SPACE = 66;
    // 程式切换
    public static final int PROGRAM_SWITCHING = 67;
    // 库内序列LPN合并
    public static final int IN_LIBRARY_SEQUENCE_LPN_MERGE = 68;
    // 工单物料转移
    public static final int MO_MTRL_TRANSFER = 69;
    // 设备采购入库
    public static final int DEV_PURCHASED_INTO_STORAGE = 70;
    // 模具采购入库
    public static final int MTOOL_PURCHASED_INTO_STORAGE = 71;
    // 备件采购入库
    public static final int SPARE_PURCHASED_INTO_STORAGE = 72;
    // 模具领用
    public static final int MTOOL_COLLECT = 73;
    // 备件领用
    public static final int SPARE_COLLECT = 74;
    // 模具出库
    public static final int MTOOL_OUT_WAREHOUSE = 75;
    // 备件出库
    public static final int SPARE_OUT_WAREHOUSE = 76;
    // 模具调拨
    public static final int MTOOL_ALLOCATE = 77;
    // 备件调拨
    public static final int SPARE_ALLOCATE = 78;
    // 模具报废
    public static final int MTOOL_SCRAP = 79;
    // 备件报废
    public static final int SPARE_SCRAP = 80;
    // 设备报废
    public static final int DEV_SCRAP = 81;
    // ECN变更
    public static final int ECN_ALTER = 82;
    // IQC物料检验
    public static final int IQC_MTRL_INSPECT = 83;
    // 超期检验
    public static final int OVER_TIMES_INSPECT = 84;
    // 入库检验
    public static final int IN_STOCK_QC = 85;
    // 首检
    public static final int FIRST_QC = 86;
    // 末检
    public static final int LAST_QC = 87;
    // IPQC检验
    public static final int IPQC = 88;
    // FQC终检
    public static final int FQC_FINAL = 89;
    // OQC出货检验
    public static final int OQC_OUT = 90;
    // 上料检验
    public static final int LOAD_MTRL_QC = 91;
    // 退料检验
    public static final int RETURN_MTRL_QC = 92;
    // 出库检验
    public static final int OUT_STOCK_QC = 93;
    // 来料MRB
    public static final int INC_MRB = 94;
    // 生产MRB
    public static final int PROD_MRB = 95;
    // 设备调拨
    public static final int DEV_ALLOT = 96;
    // 模具外送维修
    public static final int MTOOL_EXTERNAL_REPAIR = 97;
    // 备件外送维修
    public static final int SPARE_EXTERNAL_REPAIR = 98;
    // 设备外送维修
    public static final int DEV_EXTERNAL_REPAIR = 99;
    // 设备外送校验
    public static final int DEV_EXTERNAL_CALIBRATION = 100;
    // 模具外送校验
    public static final int MTOOL_EXTERNAL_CALIBRATION = 101;
    // SMT预首套上料
    public static final int SMT_PRE_FIRST_FEEDING = 103;
    // FQC MRB检验
    public static final int FQC_MRB = 104;
    // OQC MRB检验
    public static final int OQC_MRB = 105;
    // AGV通用搬运
    public static final int AGV_COMMON_TRANSPORT = 106;
    // 审计关闭
    public static final int AUDIT_CLOSE = 107;
    // 波次联板挑料
    public static final int WAVE_MP_PICK = 108;
    // 模具归还
    public static final int MTOOL_RETURN = 110;
    // 备件归还
    public static final int SPARE_RETURN = 111;
    // 设备归还
    public static final int DEV_RETURN = 112;
    // 设备内校
    public static final int DEV_INNER_CALIB = 113;
    // 模具内校
    public static final int MTOOL_INNER_CALIB = 114;
    // OVC MRB
    public static final int QC_OVC_MRB = 115;
    // ISC MRB
    public static final int QC_ISC_MRB = 116;
    /**
     * 117 is followed by a gap: 118 and 119 are unassigned and the next code is 120.
     */
    public static final int CB_MTRL_SPLIT = 117;
    // 简单上料
    public static final int MES_SIMPLE_LOAD_MTRL = 120;
    // 工单拆单
    public static final int MO_SPLIT = 121;
    // 上料关联lpn
    public static final int MES_REG_LPN = 122;
    // 试产备料
    public static final int TRIAL_PRODUCE_PREPARATION = 123;
    /**
     * 125 is unassigned; the next code is 126.
     */
    public static final int MES_MO_SIN = 124;
    // PQC抽检
    public static final int QC_PQC = 126;
    // PQC MRB检验
    public static final int QC_PQC_MRB = 127;
    // 基地仓物料借用
    public static final int WMS_MTRL_BRW = 128;
    /**
     * 129 to 131 give DEV, MTOOL and SPARE the same TS suffix, in that order. The *_RETURN triple
     * at 110 to 112 runs MTOOL, SPARE, DEV instead, so an offset inside one triple does not carry
     * over to another.
     */
    public static final int DEV_TS = 129;
    public static final int MTOOL_TS = 130;
    public static final int SPARE_TS = 131;
    // 基地仓物料归还
    public static final int WMS_MTRL_BACK = 132;
    // 基地仓借料单手动关闭
    public static final int WMS_BRW_HAND_CLOSE = 133;
    // 基地仓库存品质确认
    public static final int WMS_STOCK_QUALITY_CONFIRM = 134;
    // 第三方料盘绑定
    public static final int THIRD_TRAY_BINDING = 140;
    // 物料变更
    public static final int MTRL_CHANGE = 501;
    // 流出
    public static final int CONT_FLOW_OUT = 504;
    // 流回
    public static final int CONT_FLOW_BACK = 505;
    // 针对委外出库单的接受动作
    public static final int WP_OUT_RCV = 507;
    // 针对委外出库单的（库存减少）动作
    public static final int WP_OUT_MP = 508;
    // 针对委外出库单的退货动作
    public static final int WP_OUT_RETURN = 509;
    // 针对委外出库单的确认动作
    public static final int WP_OUT_CFM = 510;
    // 针对委外出库单的收费动作
    public static final int WP_OUT_CHARGE = 511;
    // 转换
    public static final int CONT_TRA = 512;
    // 转换前的料号用于流出
    public static final int CONT_TRA_OUT = 513;
    // 转换后的料号用于流入
    public static final int CONT_TRA_IN = 514;
    // 材料增加
    public static final int CONT_CHANGE_ADD = 515;
    // 材料报废
    public static final int CONT_CHANGE_SCRAP = 516;
    // 拆解出库
    public static final int DISASSY_OUT = 517;
    // 拆解入库
    public static final int DISASSY_IN = 518;
    // 新增委外编码
    public static final int ADD_WP_OUT_CODE = 523;
    // 关闭委外编码
    public static final int CLOSE_WP_OUT_CODE = 524;
    // 物料收货
    public static final int MTRL_RECEIVE = 1001;
    /**
     * 1002 is the highest code in this group. The 1000 range sits apart from the 501 to 524 block,
     * and 525 to 1000 are unassigned.
     */
    public static final int MTRL_TOP = 1002;

  }

  /**
   * Unlike the other groups, these codes are Strings whose text equals the field name. A value
   * read at run time must be compared with equals rather than ==, because only literal and
   * constant strings are sure to share one instance. Codes are grouped by prefix (BS, WMS, MES,
   * QCS, EAM, MAS) and numbered within each prefix with gaps; for example, BS0038 and QCS0046 to
   * QCS0053 have no entry here.
   */
  public static class TrxType {
    // WPLAN发行MO单
    public static final String BS0027 = "BS0027";
    // WPLAN关闭MO单
    public static final String BS0028 = "BS0028";
    // 制令单退单
    public static final String BS0029 = "BS0029";
    // 制令单审核
    public static final String BS0030 = "BS0030";
    // 制令单结案
    public static final String BS0031 = "BS0031";
    // 制令单开单
    public static final String BS0032 = "BS0032";
    // 各种解绑操作 （包括库存绑解绑、料号绑解绑）
    public static final String BS0033 = "BS0033";
    // 制令单删除
    public static final String BS0034 = "BS0034";
    // 用料表删除
    public static final String BS0035 = "BS0035";
    // 用料表修改
    public static final String BS0036 = "BS0036";
    //锁库位资源，发放单物料发放
    public static final String BS0037 = "BS0037";
    // 绑库存位置
    public static final String BS0039 = "BS0039";
    // 对联板库存进行拆板
    public static final String BS0040 = "BS0040";
    // 损坏LPN登记时
    public static final String BS0041 = "BS0041";
    // 供应商退货
    public static final String BS0042 = "BS0042";
    // 物料报废
    public static final String BS0043 = "BS0043";
    // 客退仓上架
    public static final String BS0044 = "BS0044";
    // 单元ID自动入库
    public static final String BS0045 = "BS0045";
    // 波次出库
    public static final String BS0046 = "BS0046";
    // 出/入库单并品管QC
    public static final String BS0047 = "BS0047";
    // 物料归档单
    public static final String BS0048 = "BS0048";
    // 物料返回单
    public static final String BS0049 = "BS0049";
    //物料调拨挑料
    public static final String BS0050 = "BS0050";
    // 续料单
    public static final String BS0051 = "BS0051";
    // 物料预警单
    public static final String BS0052 = "BS0052";
    // 物料异常欠料
    public static final String BS0053 = "BS0053";
    // 物料达成欠料
    public static final String BS0054 = "BS0054";
    // 客退（退仓）申请单
    public static final String BS0055 = "BS0055";
    //物料非ims出库
    public static final String BS0056 = "BS0056";
    // 返工返品
    public static final String BS0057 = "BS0057";
    // 物料从WMS手动生成LPN时的LOG表
    public static final String BS0062 = "BS0062";
    // 基地仓实例化规则
    public static final String WMS0001 = "WMS0001";
    // 基地仓出库规则完成后触发
    public static final String WMS0002 = "WMS0002";
    // 拆包详细打印规则
    public static final String WMS0003 = "WMS0003";
    // 基地仓出库详细打印规则
    public static final String WMS0004 = "WMS0004";
    // 基地仓负向下发规则
    public static final String WMS0005 = "WMS0005";
    // 收货确认并创建电子标签规则
    public static final String WMS0006 = "WMS0006";
    // 收货确认并创建电子标签时的LOG表
    public static final String WMS0007 = "WMS0007";
    // 创建单据相关的库存LOG表
    public static final String WMS0008 = "WMS0008";
    // 创建电子标签确认时的LOG
    public static final String WMS0009 = "WMS0009";
    // 生产调用出库规则接口
    public static final String WMS0010 = "WMS0010";
    // 基地仓出入库单发料明细
    public static final String WMS0011 = "WMS0011";
    // 根据供应商回货单创建（MPLPN、LPN上LOG）表
    public static final String WMS0012 = "WMS0012";
    // 安排出库时触发出库规则的操作履历表
    public static final String WMS0013 = "WMS0013";
    // 安排出库时/手动分配库存时LPN和LPNITEM和单据关联关系处理
    public static final String WMS0014 = "WMS0014";
    // 基地仓关单时无材料未发放时关联bomstat
    public static final String WMS0017 = "WMS0017";
    // 基地仓安排出库接口
    public static final String WMS0018 = "WMS0018";
    // 基地仓入库规则完成后触发
    public static final String WMS0019 = "WMS0019";
    // 基地仓下发规则
    public static final String WMS0020 = "WMS0020";
    // 基地生成收货相关数据的IF
    public static final String WMS0021 = "WMS0021";
    // 入库规则里面定义的下发规则
    public static final String WMS0022 = "WMS0022";
    // 供应商回货处理
    public static final String WMS0023 = "WMS0023";
    // 根据系统ID的配置下发BS不同的订单信息
    public static final String WMS0024 = "WMS0024";
    // 基地仓对应波次拣货关联bs系统单据端下发消息
    public static final String WMS0025 = "WMS0025";
    //基地仓汇总同物料LPN合并
    public static final String WMS0026 = "WMS0026";
    // 供应商回货-手动锁库存
    public static final String WMS0028 = "WMS0028";
    /**
     * The numbering skips WMS0027, so the WMS codes are not a contiguous range either.
     */
    public static final String WMS0029 = "WMS0029";
    // 工单
    public static final String MES0001 = "MES0001";
    // 拼板
    public static final String MES0002 = "MES0002";
    // 原材料上料
    public static final String MES0003 = "MES0003";
    // 上料执行模式
    public static final String MES0004 = "MES0004";
    // 线上SN管理
    public static final String MES0005 = "MES0005";
    // 物料
    public static final String QCS0001 = "QCS0001";
    // 供应商
    public static final String QCS0002 = "QCS0002";
    // 厂商
    public static final String QCS0003 = "QCS0003";
    // 成品
    public static final String QCS0004 = "QCS0004";
    // 收货
    public static final String QCS0005 = "QCS0005";
    // 上货
    public static final String QCS0006 = "QCS0006";
    // 首件
    public static final String QCS0007 = "QCS0007";
    // 收货MRB
    public static final String QCS0008 = "QCS0008";
    // 退货
    public static final String QCS0009 = "QCS0009";
    // 配置表
    public static final String QCS0010 = "QCS0010";
    // 模板表
    public static final String QCS0011 = "QCS0011";
    // 导入模板
    public static final String QCS0012 = "QCS0012";
    // 生产抽检
    public static final String QCS0013 = "QCS0013";
    // 生产MRB
    public static final String QCS0014 = "QCS0014";
    //1、插入日志表 2、验证GRNNO时插入IQC异动暂存表
    public static final String QCS0015 = "QCS0015";
    // 供应商回货检验
    public static final String QCS0016 = "QCS0016";
    // IQC结案确认
    public static final String QCS0017 = "QCS0017";
    // 删除供应商回货 包括主表和明细表
    public static final String QCS0018 = "QCS0018";
    // 物料扫码
    public static final String QCS0019 = "QCS0019";
    //确认通过
    public static final String QCS0020 = "QCS0020";
    // ESD管制
    public static final String QCS0021 = "QCS0021";
    // 贴片机管制
    public static final String QCS0022 = "QCS0022";
    // 老化管制
    public static final String QCS0023 = "QCS0023";
    // 电测管制
    public static final String QCS0024 = "QCS0024";
    // 仓库退料QC
    public static final String QCS0025 = "QCS0025";
    // 初件
    public static final String QCS0026 = "QCS0026";
    // 人员资质
    public static final String QCS0027 = "QCS0027";
    // 仓库出货QC
    public static final String QCS0028 = "QCS0028";
    // IPQC_CHECK_FORM日志表的写成
    public static final String QCS0029 = "QCS0029";
    // 对应SEND_ACTION 1 2值
    public static final String QCS0030 = "QCS0030";
    // SMT字段
    public static final String QCS0031 = "QCS0031";
    // JOB_CODE
    public static final String QCS0032 = "QCS0032";
    // PANEL
    public static final String QCS0033 = "QCS0033";
    // 机器代码
    public static final String QCS0034 = "QCS0034";
    // FQC各工站管控
    public static final String QCS0035 = "QCS0035";
    // OQC各工站管控
    public static final String QCS0036 = "QCS0036";
    // 模版功能
    public static final String QCS0037 = "QCS0037";
    // 安规
    public static final String QCS0038 = "QCS0038";
    // 膜厚
    public static final String QCS0039 = "QCS0039";
    // 老化
    public static final String QCS0040 = "QCS0040";
    // 电测
    public static final String QCS0041 = "QCS0041";
    // IQC批量日志
    public static final String QCS0042 = "QCS0042";
    //  记录Log表
    public static final String QCS0043 = "QCS0043";
    // 记录Log表
    public static final String QCS0044 = "QCS0044";
    //  记录Log表
    public static final String QCS0045 = "QCS0045";
    // CUST_COMP_INFO表
    public static final String QCS0054 = "QCS0054";
    // CUST_TO_TASK表
    public static final String QCS0055 = "QCS0055";
    // 客户投诉
    public static final String QCS0056 = "QCS0056";
    // 日志表
    public static final String QCS0057 = "QCS0057";
    // 客户投诉的CUST_TO_TASK
    public static final String QCS0058 = "QCS0058";
    // 日志表
    public static final String QCS0059 = "QCS0059";
    // 更新客诉相关等数据
    public static final String QCS0060 = "QCS0060";
    //IOT更新日志(当从生技获取的数据 与本地系统数据不相符时)
    public static final String QCS0061 = "QCS0061";
    // 设备基本资料维护（模具基本资料维护）
    public static final String EAM0001 = "EAM0001";
    // 设备校验申请
    public static final String EAM0002 = "EAM0002";
    // 设备年度点检计划
    public static final String EAM0003 = "EAM0003";
    // 设备内/外校结果异常单
    public static final String EAM0004 = "EAM0004";
    // 设备日配件登记
    public static final String EAM0005 = "EAM0005";
    // 设备客户维护日志
    public static final String EAM0006 = "EAM0006";
    // 设备月/日点检异常报告
    public static final String EAM0007 = "EAM0007";
    // 设备月/日点检结果异常报告
    public static final String EAM0008 = "EAM0008";
    // 设备年度点检作业
    public static final String EAM0009 = "EAM0009";
    // 效能监测故障记录
    public static final String EAM0010 = "EAM0010";
    // 设备维护合同维护
    public static final String EAM0011 = "EAM0011";
    // 设备维修申请/设备维修结果
    public static final String EAM0012 = "EAM0012";
    // 设备外校计划
    public static final String EAM0013 = "EAM0013";
    // 设备外校结果
    public static final String EAM0014 = "EAM0014";
    // 设备日/周保养记录
    public static final String EAM0015 = "EAM0015";
    // 设备处理准则
    public static final String EAM0016 = "EAM0016";
    // 设备工作标准
    public static final String EAM0017 = "EAM0017";
    // 设备可靠度评估维护
    public static final String EAM0018 = "EAM0018";
    // 设备的相关操作性质维护
    public static final String EAM0019 = "EAM0019";
    // 设备PM计划明细确认
    public static final String EAM0020 = "EAM0020";
    // 设备MTTR&MTTF维护
    public static final String EAM0021 = "EAM0021";
    // 设备PM计划
    public static final String EAM0022 = "EAM0022";
    // 设备点检/保养结果
    public static final String EAM0023 = "EAM0023";
    // 设备日历天维护
    public static final String EAM0024 = "EAM0024";
    // 设备关键零部件维护
    public static final String EAM0025 = "EAM0025";
    // 设备关键零部件使用时间记录
    public static final String EAM0026 = "EAM0026";
    // 设备关键零部件更换时间记录
    public static final String EAM0027 = "EAM0027";
    // 设备附屬零件登记
    public static final String EAM0028 = "EAM0028";
    // 设备外校维护
    public static final String EAM0029 = "EAM0029";
    // 设备的内校维护
    public static final String EAM0030 = "EAM0030";
    // 设备载具信息维护
    public static final String EAM0031 = "EAM0031";
    // 设备/治具验证
    public static final String EAM0032 = "EAM0032";
    // 设备/治具修模
    public static final String EAM0033 = "EAM0033";
    // 设备/治具零件
    public static final String EAM0034 = "EAM0034";
    // 设备/模具报废申请及维护
    public static final String EAM0035 = "EAM0035";
    // 设备合同到期预警维护日志
    public static final String EAM0036 = "EAM0036";
    // 设备关键零部件使用异动日志
    public static final String EAM0037 = "EAM0037";
    // 设备关键零件时间到期预警维护日志
    public static final String EAM0038 = "EAM0038";
    // 设备关键零件使用量到期预警日志
    public static final String EAM0039 = "EAM0039";
    // 设备校验到期预警维护日志
    public static final String EAM0040 = "EAM0040";
    // 设备校验异常预警维护日志
    public static final String EAM0041 = "EAM0041";
    // 设备校驗結果异常預警日志
    public static final String EAM0042 = "EAM0042";
    // 设备点检异常预警维护日志
    public static final String EAM0043 = "EAM0043";
    // 设备保养异常预警维护日志
    public static final String EAM0044 = "EAM0044";
    // 设备点检/保养结果异常预警维护日志
    public static final String EAM0045 = "EAM0045";
    // 设备外协点检/保养发生预警维护日志
    public static final String EAM0046 = "EAM0046";
    // 设备工作時間日志
    public static final String EAM0047 = "EAM0047";
    // 设备其它备注
    public static final String EAM0048 = "EAM0048";
    // 关键零件到期
    public static final String MAS0001 = "MAS0001";
    // 设备维修申请
    public static final String MAS0003 = "MAS0003";
    // 治具修模维护
    public static final String MAS0004 = "MAS0004";
    // 修模结果登录
    public static final String MAS0005 = "MAS0005";
    // ATE运行管控表
    public static final String MAS0007 = "MAS0007";
    // ATE测试日志
    public static final String MAS0008 = "MAS0008";
    // 原始资料
    public static final String MAS0009 = "MAS0009";
    // 生产管理
    public static final String MAS0010 = "MAS0010";
    // 设备管理
    public static final String MAS0011 = "MAS0011";
    // 生产照會
    public static final String MAS0012 = "MAS0012";
    // 白/夜班签到/签退
    public static final String MAS0013 = "MAS0013";
    // 物料实际资产对比
    public static final String MAS0014 = "MAS0014";
    // 特殊管理单据状态
    public static final String MAS0015 = "MAS0015";
    // 翻单登记单据
    public static final String MAS0016 = "MAS0016";
    // 装箱点数
    public static final String MAS0017 = "MAS0017";
    //班组点检
    public static final String MAS0018 = "MAS0018";
    // 生成日志报警记录
    public static final String MAS0023 = "MAS0023";
    // 生成日志报警记录
    public static final String MAS0024 = "MAS0024";

  }

	/**
	 * 消息事件码
	 * 
	 */
	public static class EvtCode {

		/**
		 * Each event code's value is the same text as its name, so the constant and the literal
		 * string compare equal. These are compile-time String constants, so the compiler inlines
		 * them into every class that uses them. Changing a value only takes effect in classes that
		 * are recompiled. Values must stay unique across all groups. If two names share one
		 * string, equals and a switch cannot tell them apart, and a switch with both as case
		 * labels will not compile.
		 */
		public static final String EVT_BS00001 = "EVT_BS00001";
		/**
		 * EVT_BS00001 to EVT_BS00006 stand before the warehouse heading comment. The heading
		 * appears only in the source, so nothing in the values marks where one section ends.
		 */
		public static final String EVT_BS00002 = "EVT_BS00002";
		public static final String EVT_BS00003 = "EVT_BS00003";
		public static final String EVT_BS00004 = "EVT_BS00004";
		public static final String EVT_BS00005 = "EVT_BS00005";
		public static final String EVT_BS00006 = "EVT_BS00006";
		

		/*仓库管理*/
		public static final String EVT_BS00007 = "EVT_BS00007";
		/**
		 * From EVT_BS00007 the codes sit under the warehouse heading but keep the EVT_BS prefix.
		 * The prefix alone does not tell which heading a code falls under, only its number does.
		 */
		public static final String EVT_BS00008 = "EVT_BS00008";
		public static final String EVT_BS00009 = "EVT_BS00009";
		public static final String EVT_BS00010 = "EVT_BS00010";
		public static final String EVT_BS00011 = "EVT_BS00011";
		public static final String EVT_BS00012 = "EVT_BS00012";
		public static final String EVT_BS00013 = "EVT_BS00013";
		public static final String EVT_BS00014 = "EVT_BS00014";
		public static final String EVT_BS00015 = "EVT_BS00015";
		public static final String EVT_BS00016 = "EVT_BS00016";
		public static final String EVT_BS00017 = "EVT_BS00017";
		public static final String EVT_BS00018 = "EVT_BS00018";
		public static final String EVT_BS00019 = "EVT_BS00019";
		public static final String EVT_BS00020 = "EVT_BS00020";
		public static final String EVT_BS00021 = "EVT_BS00021";
		public static final String EVT_BS00022 = "EVT_BS00022";
		public static final String EVT_BS00023 = "EVT_BS00023";
		public static final String EVT_BS00024 = "EVT_BS00024";
		public static final String EVT_BS00025 = "EVT_BS00025";
		public static final String EVT_BS00026 = "EVT_BS00026";
		public static final String EVT_BS00027 = "EVT_BS00027";
		public static final String EVT_BS00028 = "EVT_BS00028";
		public static final String EVT_BS00029 = "EVT_BS00029";
		public static final String EVT_BS00030 = "EVT_BS00030";
		public static final String EVT_BS00031 = "EVT_BS00031";
		public static final String EVT_BS00032 = "EVT_BS00032";
		public static final String EVT_BS00033 = "EVT_BS00033";
		public static final String EVT_BS00034 = "EVT_BS00034";
		public static final String EVT_BS00035 = "EVT_BS00035";
		public static final String EVT_BS00036 = "EVT_BS00036";
		/**
		 * EVT_BS00037 is the last BS code. The BS numbers run from 00001 to 00037 with no gap, so
		 * the next one added would be EVT_BS00038.
		 */
		public static final String EVT_BS00037 = "EVT_BS00037";
		

		/**
		 * WMS codes use five digits after the prefix, as in EVT_WMS00001. A new code must keep
		 * that width, or its text will not follow the group's pattern.
		 */
		public static final String EVT_WMS00001 = "EVT_WMS00001";
		/**
		 * Zero padding keeps every WMS value the same length, so sorting the strings as text gives
		 * numeric order, with EVT_WMS00009 before EVT_WMS00010. Without the padding, "EVT_WMS10"
		 * would sort before "EVT_WMS9".
		 */
		public static final String EVT_WMS00002 = "EVT_WMS00002";
		public static final String EVT_WMS00003 = "EVT_WMS00003";
		public static final String EVT_WMS00004 = "EVT_WMS00004";
		public static final String EVT_WMS00005 = "EVT_WMS00005";
		public static final String EVT_WMS00006 = "EVT_WMS00006";
		public static final String EVT_WMS00007 = "EVT_WMS00007";
		public static final String EVT_WMS00008 = "EVT_WMS00008";
		public static final String EVT_WMS00009 = "EVT_WMS00009";
		public static final String EVT_WMS00010 = "EVT_WMS00010";
		public static final String EVT_WMS00011 = "EVT_WMS00011";
		public static final String EVT_WMS00012 = "EVT_WMS00012";
		public static final String EVT_WMS00013 = "EVT_WMS00013";
		public static final String EVT_WMS00014 = "EVT_WMS00014";
		public static final String EVT_WMS00015 = "EVT_WMS00015";
		public static final String EVT_WMS00016 = "EVT_WMS00016";
		public static final String EVT_WMS00017 = "EVT_WMS00017";
		public static final String EVT_WMS00018 = "EVT_WMS00018";
		public static final String EVT_WMS00019 = "EVT_WMS00019";
		public static final String EVT_WMS00020 = "EVT_WMS00020";
		public static final String EVT_WMS00021 = "EVT_WMS00021";
		public static final String EVT_WMS00022 = "EVT_WMS00022";
		public static final String EVT_WMS00023 = "EVT_WMS00023";
		public static final String EVT_WMS00024 = "EVT_WMS00024";
		public static final String EVT_WMS00025 = "EVT_WMS00025";
		public static final String EVT_WMS00026 = "EVT_WMS00026";
		public static final String EVT_WMS00027 = "EVT_WMS00027";
		public static final String EVT_WMS00028 = "EVT_WMS00028";
		public static final String EVT_WMS00029 = "EVT_WMS00029";
		public static final String EVT_WMS00030 = "EVT_WMS00030";
		public static final String EVT_WMS00031 = "EVT_WMS00031";
		public static final String EVT_WMS00032 = "EVT_WMS00032";
		public static final String EVT_WMS00033 = "EVT_WMS00033";
		public static final String EVT_WMS00034 = "EVT_WMS00034";
		public static final String EVT_WMS00035 = "EVT_WMS00035";
		public static final String EVT_WMS00036 = "EVT_WMS00036";
		public static final String EVT_WMS00037 = "EVT_WMS00037";
		public static final String EVT_WMS00038 = "EVT_WMS00038";
		public static final String EVT_WMS00039 = "EVT_WMS00039";
		public static final String EVT_WMS00040 = "EVT_WMS00040";
		public static final String EVT_WMS00041 = "EVT_WMS00041";
		public static final String EVT_WMS00042 = "EVT_WMS00042";
		public static final String EVT_WMS00043 = "EVT_WMS00043";
		public static final String EVT_WMS00044 = "EVT_WMS00044";
		public static final String EVT_WMS00045 = "EVT_WMS00045";
		public static final String EVT_WMS00046 = "EVT_WMS00046";
		public static final String EVT_WMS00047 = "EVT_WMS00047";
		public static final String EVT_WMS00048 = "EVT_WMS00048";
		public static final String EVT_WMS00049 = "EVT_WMS00049";
		public static final String EVT_WMS00050 = "EVT_WMS00050";
		public static final String EVT_WMS00051 = "EVT_WMS00051";
		public static final String EVT_WMS00052 = "EVT_WMS00052";
		public static final String EVT_WMS00053 = "EVT_WMS00053";
		public static final String EVT_WMS00054 = "EVT_WMS00054";
		public static final String EVT_WMS00055 = "EVT_WMS00055";
		public static final String EVT_WMS00056 = "EVT_WMS00056";
		public static final String EVT_WMS00057 = "EVT_WMS00057";
		public static final String EVT_WMS00058 = "EVT_WMS00058";
		public static final String EVT_WMS00059 = "EVT_WMS00059";
		/**
		 * EVT_WMS00060 ends the unbroken WMS run from 00001.
		 */
		public static final String EVT_WMS00060 = "EVT_WMS00060";
		/**
		 * The numbering goes from EVT_WMS00060 straight to EVT_WMS00062. No constant in this class
		 * has the value EVT_WMS00061.
		 */
		public static final String EVT_WMS00062 = "EVT_WMS00062";
		public static final String EVT_WMS00063 = "EVT_WMS00063";
		public static final String EVT_WMS00064 = "EVT_WMS00064";
		public static final String EVT_WMS00065 = "EVT_WMS00065";
		/**
		 * The numbering goes from EVT_WMS00065 to EVT_WMS00067, so EVT_WMS00066 has no constant
		 * here.
		 */
		public static final String EVT_WMS00067 = "EVT_WMS00067";
		/**
		 * EVT_WMS00068 is the last WMS code. The WMS group holds 00001 to 00060, 00062 to 00065,
		 * 00067 and 00068.
		 */
		public static final String EVT_WMS00068 = "EVT_WMS00068";



		/*物料管理*/
		public static final String EVT_MES00001 = "EVT_MES00001";
		/**
		 * MES codes use five digits after the prefix, the same width as BS and WMS.
		 */
		public static final String EVT_MES00002 = "EVT_MES00002";
		/**
		 * Although these codes sit under the material heading, each value still begins with
		 * EVT_MES. The heading exists only as a source comment and is not part of the value.
		 */
		public static final String EVT_MES00003 = "EVT_MES00003";
		public static final String EVT_MES00004 = "EVT_MES00004";
		public static final String EVT_MES00005 = "EVT_MES00005";
		public static final String EVT_MES00006 = "EVT_MES00006";
		public static final String EVT_MES00007 = "EVT_MES00007";
		public static final String EVT_MES00008 = "EVT_MES00008";
		public static final String EVT_MES00009 = "EVT_MES00009";
		public static final String EVT_MES00010 = "EVT_MES00010";
		public static final String EVT_MES00011 = "EVT_MES00011";
		public static final String EVT_MES00012 = "EVT_MES00012";
		public static final String EVT_MES00013 = "EVT_MES00013";
		public static final String EVT_MES00014 = "EVT_MES00014";
		public static final String EVT_MES00015 = "EVT_MES00015";
		public static final String EVT_MES00016 = "EVT_MES00016";
		public static final String EVT_MES00017 = "EVT_MES00017";
		public static final String EVT_MES00018 = "EVT_MES00018";
		public static final String EVT_MES00019 = "EVT_MES00019";
		public static final String EVT_MES00020 = "EVT_MES00020";
		public static final String EVT_MES00021 = "EVT_MES00021";
		public static final String EVT_MES00022 = "EVT_MES00022";
		public static final String EVT_MES00023 = "EVT_MES00023";
		public static final String EVT_MES00024 = "EVT_MES00024";
		public static final String EVT_MES00025 = "EVT_MES00025";
		public static final String EVT_MES00026 = "EVT_MES00026";
		public static final String EVT_MES00027 = "EVT_MES00027";
		public static final String EVT_MES00028 = "EVT_MES00028";
		public static final String EVT_MES00029 = "EVT_MES00029";
		public static final String EVT_MES00030 = "EVT_MES00030";
		public static final String EVT_MES00031 = "EVT_MES00031";
		public static final String EVT_MES00032 = "EVT_MES00032";
		public static final String EVT_MES00033 = "EVT_MES00033";
		public static final String EVT_MES00034 = "EVT_MES00034";
		public static final String EVT_MES00035 = "EVT_MES00035";
		public static final String EVT_MES00036 = "EVT_MES00036";
		public static final String EVT_MES00037 = "EVT_MES00037";
		public static final String EVT_MES00038 = "EVT_MES00038";
		public static final String EVT_MES00039 = "EVT_MES00039";
		public static final String EVT_MES00040 = "EVT_MES00040";
		public static final String EVT_MES00041 = "EVT_MES00041";
		public static final String EVT_MES00042 = "EVT_MES00042";
		/**
		 * The numbering goes from EVT_MES00042 to EVT_MES00045, so neither 00043 nor 00044 is
		 * defined in this class.
		 */
		public static final String EVT_MES00045 = "EVT_MES00045";
		public static final String EVT_MES00046 = "EVT_MES00046";
		public static final String EVT_MES00047 = "EVT_MES00047";
		public static final String EVT_MES00048 = "EVT_MES00048";
		public static final String EVT_MES00049 = "EVT_MES00049";
		public static final String EVT_MES00050 = "EVT_MES00050";
		/**
		 * The numbering goes from EVT_MES00050 to EVT_MES00055, so 00051 through 00054 are not
		 * defined in this class.
		 */
		public static final String EVT_MES00055 = "EVT_MES00055";
		/**
		 * EVT_MES00056 is the last MES code. The MES group holds 00001 to 00042, 00045 to 00050,
		 * 00055 and 00056.
		 */
		public static final String EVT_MES00056 = "EVT_MES00056";



		/*设备管理*/
		public static final String EVT_EAM000001 = "EVT_EAM000001";
		/**
		 * EAM codes use six digits after the prefix, one more than MES. For example, EVT_EAM000002
		 * versus EVT_MES00002. A new code copied from a five-digit group would have the wrong
		 * width.
		 */
		public static final String EVT_EAM000002 = "EVT_EAM000002";
		/**
		 * Six-digit padding keeps every EAM value one length, so text order equals numeric order
		 * within this group. Across groups, text order sorts by prefix first, so EAM codes come
		 * before MES codes whatever their numbers.
		 */
		public static final String EVT_EAM000003 = "EVT_EAM000003";
		public static final String EVT_EAM000004 = "EVT_EAM000004";
		public static final String EVT_EAM000005 = "EVT_EAM000005";
		public static final String EVT_EAM000006 = "EVT_EAM000006";
		public static final String EVT_EAM000007 = "EVT_EAM000007";
		public static final String EVT_EAM000008 = "EVT_EAM000008";
		public static final String EVT_EAM000009 = "EVT_EAM000009";
		public static final String EVT_EAM000010 = "EVT_EAM000010";
		public static final String EVT_EAM000011 = "EVT_EAM000011";
		public static final String EVT_EAM000012 = "EVT_EAM000012";
		public static final String EVT_EAM000013 = "EVT_EAM000013";
		public static final String EVT_EAM000014 = "EVT_EAM000014";
		public static final String EVT_EAM000015 = "EVT_EAM000015";
		public static final String EVT_EAM000016 = "EVT_EAM000016";
		public static final String EVT_EAM000017 = "EVT_EAM000017";
		public static final String EVT_EAM000018 = "EVT_EAM000018";
		public static final String EVT_EAM000019 = "EVT_EAM000019";
		public static final String EVT_EAM000020 = "EVT_EAM000020";
		public static final String EVT_EAM000021 = "EVT_EAM000021";
		public static final String EVT_EAM000022 = "EVT_EAM000022";
		public static final String EVT_EAM000023 = "EVT_EAM000023";
		public static final String EVT_EAM000024 = "EVT_EAM000024";
		public static final String EVT_EAM000025 = "EVT_EAM000025";
		public static final String EVT_EAM000026 = "EVT_EAM000026";
		public static final String EVT_EAM000027 = "EVT_EAM000027";
		public static final String EVT_EAM000028 = "EVT_EAM000028";
		public static final String EVT_EAM000029 = "EVT_EAM000029";
		public static final String EVT_EAM000030 = "EVT_EAM000030";
		public static final String EVT_EAM000031 = "EVT_EAM000031";
		public static final String EVT_EAM000032 = "EVT_EAM000032";
		public static final String EVT_EAM000033 = "EVT_EAM000033";
		public static final String EVT_EAM000034 = "EVT_EAM000034";
		public static final String EVT_EAM000035 = "EVT_EAM000035";
		public static final String EVT_EAM000036 = "EVT_EAM000036";
		public static final String EVT_EAM000037 = "EVT_EAM000037";
		public static final String EVT_EAM000038 = "EVT_EAM000038";
		public static final String EVT_EAM000039 = "EVT_EAM000039";
		public static final String EVT_EAM000040 = "EVT_EAM000040";
		/**
		 * The numbering goes from EVT_EAM000040 to EVT_EAM000043, so 000041 and 000042 are not
		 * defined in this class.
		 */
		public static final String EVT_EAM000043 = "EVT_EAM000043";
		public static final String EVT_EAM000044 = "EVT_EAM000044";
		public static final String EVT_EAM000045 = "EVT_EAM000045";
		/**
		 * EVT_EAM000046 is the last EAM code. The group holds 000001 to 000040 and 000043 to
		 * 000046.
		 */
		public static final String EVT_EAM000046 = "EVT_EAM000046";



		/*质量管理*/
		public static final String EVT_QCS000001 = "EVT_QCS000001";
		/**
		 * QCS codes use six digits, like EAM, and run without a break from 000001 to 000035.
		 */
		public static final String EVT_QCS000002 = "EVT_QCS000002";
		public static final String EVT_QCS000003 = "EVT_QCS000003";
		public static final String EVT_QCS000004 = "EVT_QCS000004";
		public static final String EVT_QCS000005 = "EVT_QCS000005";
		public static final String EVT_QCS000006 = "EVT_QCS000006";
		public static final String EVT_QCS000007 = "EVT_QCS000007";
		public static final String EVT_QCS000008 = "EVT_QCS000008";
		public static final String EVT_QCS000009 = "EVT_QCS000009";
		public static final String EVT_QCS000010 = "EVT_QCS000010";
		public static final String EVT_QCS000011 = "EVT_QCS000011";
		public static final String EVT_QCS000012 = "EVT_QCS000012";
		public static final String EVT_QCS000013 = "EVT_QCS000013";
		public static final String EVT_QCS000014 = "EVT_QCS000014";
		public static final String EVT_QCS000015 = "EVT_QCS000015";
		public static final String EVT_QCS000016 = "EVT_QCS000016";
		public static final String EVT_QCS000017 = "EVT_QCS000017";
		public static final String EVT_QCS000018 = "EVT_QCS000018";
		public static final String EVT_QCS000019 = "EVT_QCS000019";
		public static final String EVT_QCS000020 = "EVT_QCS000020";
		public static final String EVT_QCS000021 = "EVT_QCS000021";
		public static final String EVT_QCS000022 = "EVT_QCS000022";
		public static final String EVT_QCS000023 = "EVT_QCS000023";
		public static final String EVT_QCS000024 = "EVT_QCS000024";
		public static final String EVT_QCS000025 = "EVT_QCS000025";
		public static final String EVT_QCS000026 = "EVT_QCS000026";
		public static final String EVT_QCS000027 = "EVT_QCS000027";
		public static final String EVT_QCS000028 = "EVT_QCS000028";
		public static final String EVT_QCS000029 = "EVT_QCS000029";
		public static final String EVT_QCS000030 = "EVT_QCS000030";
		public static final String EVT_QCS000031 = "EVT_QCS000031";
		public static final String EVT_QCS000032 = "EVT_QCS000032";
		public static final String EVT_QCS000033 = "EVT_QCS000033";
		public static final String EVT_QCS000034 = "EVT_QCS000034";
		/**
		 * EVT_QCS000035 is the last QCS code.
		 */
		public static final String EVT_QCS000035 = "EVT_QCS000035";
		


		/*供应商管理*/
		public static final String EVT_SUP000001 = "EVT_SUP000001";
		/**
		 * SUP codes use six digits and run without a break from 000001 to 000010.
		 */
		public static final String EVT_SUP000002 = "EVT_SUP000002";
		public static final String EVT_SUP000003 = "EVT_SUP000003";
		public static final String EVT_SUP000004 = "EVT_SUP000004";
		public static final String EVT_SUP000005 = "EVT_SUP000005";
		public static final String EVT_SUP000006 = "EVT_SUP000006";
		public static final String EVT_SUP000007 = "EVT_SUP000007";
		public static final String EVT_SUP000008 = "EVT_SUP000008";
		public static final String EVT_SUP000009 = "EVT_SUP000009";
		/**
		 * EVT_SUP000010 is the last SUP code. SUP is six digits wide, like EAM and QCS.
		 */
		public static final String EVT_SUP000010 = "EVT_SUP000010";



		/*推送后台*/
		public static final String EVT_MAS0001 = "EVT_MAS0001";
		/**
		 * MAS codes use only four digits after the prefix, as in EVT_MAS0004. The numbering goes
		 * from EVT_MAS0001 straight to EVT_MAS0004, so 0002 and 0003 are not defined in this
		 * class.
		 */
		public static final String EVT_MAS0004 = "EVT_MAS0004";
		/**
		 * After the gap at 0002 and 0003, the MAS codes run from 0004 to 0024 without a break.
		 */
		public static final String EVT_MAS0005 = "EVT_MAS0005";
		public static final String EVT_MAS0006 = "EVT_MAS0006";
		public static final String EVT_MAS0007 = "EVT_MAS0007";
		public static final String EVT_MAS0008 = "EVT_MAS0008";
		public static final String EVT_MAS0009 = "EVT_MAS0009";
		public static final String EVT_MAS0010 = "EVT_MAS0010";
		public static final String EVT_MAS0011 = "EVT_MAS0011";
		public static final String EVT_MAS0012 = "EVT_MAS0012";
		public static final String EVT_MAS0013 = "EVT_MAS0013";
		public static final String EVT_MAS0014 = "EVT_MAS0014";
		public static final String EVT_MAS0015 = "EVT_MAS0015";
		public static final String EVT_MAS0016 = "EVT_MAS0016";
		public static final String EVT_MAS0017 = "EVT_MAS0017";
		public static final String EVT_MAS0018 = "EVT_MAS0018";
		public static final String EVT_MAS0019 = "EVT_MAS0019";
		public static final String EVT_MAS0020 = "EVT_MAS0020";
		public static final String EVT_MAS0021 = "EVT_MAS0021";
		public static final String EVT_MAS0022 = "EVT_MAS0022";
		public static final String EVT_MAS0023 = "EVT_MAS0023";
		/**
		 * EVT_MAS0024 is the last MAS code. At four digits, its value is one character shorter
		 * than a five-digit code such as EVT_MES00024, so code that checks the length of an event
		 * code cannot use one length for every group.
		 */
		public static final String EVT_MAS0024 = "EVT_MAS0024";	

		/*段码*/		
		public static final String EVT_PCB00002 = "EVT_PCB00002";
		/**
		 * PCB codes use five digits and start at EVT_PCB00002. No constant in this class has the
		 * value EVT_PCB00001.
		 */
		public static final String EVT_PCB00003 = "EVT_PCB00003";
		/**
		 * From EVT_PCB00002 to EVT_PCB00009 the PCB codes run without a break.
		 */
		public static final String EVT_PCB00004 = "EVT_PCB00004";
		public static final String EVT_PCB00005 = "EVT_PCB00005";
		public static final String EVT_PCB00006 = "EVT_PCB00006";
		public static final String EVT_PCB00007 = "EVT_PCB00007";
		public static final String EVT_PCB00008 = "EVT_PCB00008";
		public static final String EVT_PCB00009 = "EVT_PCB00009";
		/**
		 * The numbering goes from EVT_PCB00009 to EVT_PCB00012, so 00010 and 00011 are not defined
		 * in this class.
		 */
		public static final String EVT_PCB00012 = "EVT_PCB00012";
		public static final String EVT_PCB00013 = "EVT_PCB00013";
		/**
		 * EVT_PCB00014 is the last constant in EvtCode. The PCB group holds 00002 to 00009 and
		 * 00012 to 00014.
		 */
		public static final String EVT_PCB00014 = "EVT_PCB00014";
						
	}

	/**
	 * 工单质量状态。
	 * 
	 */
	public static class MoQltyStat {

		/** 通过 */
		public static final int PASS = 1;

		/** 不合格。 */
		public static final int NG = 2;
	}

	/**
	 * 出货检验状态。
	 * 
	 */
	public static class OutQcStat {

		/** 未知。 */
		public static final int UNKNOWN = 0;

		/** 通过 */
		public static final int PASS = 1;

		/** 不合格。 */
		public static final int NG = 2;

	}

	/**
	 * 质量状态。
	 * 
	 */
	public static class OnlineChkQlty {

		/** 未知。 */
		public static final int UNKNOWN = 0;

		/** 良品。 */
		public static final int GOOD = 1;

		/** 不良品。 */
		public static final int BAD = 2;

	}

	/**
	 * 来料检验状态。
	 * 
	 */
	public static class InQcStat {

		/** 未知。 */
		public static final int UNKNOWN = 0;

		/** 通过 */
		public static final int PASS = 1;

		/** 不合格。 */
		public static final int NG = 2;

	}

	/**
	 * 物料跟踪类型。
	 * 
	 */
	public static class MtrlTfType {

		/** 全部。 */
		public static final int ALL = 1;

		/** 所有新工单上料的物料批次号。 */
		public static final int ALL_NEW_MO = 2;

		/** 不在旧工单（上过线或未上线）的物料批次号。 */
		public static final int ALL_NEW_MO_NOT_US_OLD = 3;

		/** 所有旧工单（上过线或未上线）所绑定的物料批次号。 */
		public static final int ALL_OLD_MO = 4;

	}

	/**
	 * 工单状态。
	 * 
	 */
	public static class TfMoStat {

		/** 成功作业 */
		public static final int SUCCESS_WORK = 1;

		/** 中断作业 */
		public static final int STOP_WORK = 2;

	}

	/**
	 * 待下料记录表跟踪成型状态标识
	 */
	public static class TfStat {

		/** 可追溯 */
		public static final int READY = 1;

		/** 已追溯。 */
		public static final int ALREADY = 2;

	}

	/**
	 * 头次料、余料检验的物料跟踪类型。 
	 * 
	 */
	public static class MtoolTfType {

		/** 全部。 */
		public static final int ALL = 1;

		/** 所有SSP工单上料的物料批次号（检验一次、检验首次及首次后转余料） */
		public static final int NEW_MO = 2;

		/** SSP工单上料的物料批次号，但未过SMT(检验一次、检验首次) */
		public static final int NEW_MO_SAVE = 3;

		/** 过smt后的新工单的余料批次号，之前的旧工单的余料以及所有MTOOL检验的物料批次号 */
		public static final int ALL_SAVE_OLD_MO = 4;

	}

	/**
	 * SMT照板是生成第一次机台时候是生成一个站位及全部站位。 
	 * 
	 */
	public static class SmtCreLb {

		/** 一个站位 */
		public static final int ONE_SIDE = 1;

		/** 全部站位 */
		public static final int ALL_SIDE = 2;

	}

	/**
	 * 尾次料跟踪类型。
	 * 
	 */
	public static class PostTfType {

		/** 全部。 */
		public static final int ALL = 1;

		/** 所有后段工单所跟踪的的物料批次号。 */
		public static final int ALL_NEW = 2;
	}

	/**
	 * 自定义触发后台异常的数据是否有人工干预。 
	 * 
	 */
	public static class ExceHandStat {

		/** 无人工干预 */
		public static final int NO_HAND = 0;

		/** 有人工干预 */
		public static final int YES_HAND = 1;
		
		/** 不做异常判定 */
		public static final int IGNORE = 2;

	}

	/**
	 * 主数据源的标识
	 * 	MO 主数据来源为MO; 
		HAND 主数据来源为手工添加
	 * 
	 */
	public static class ExceSrc {

		/** 来源为MO */
		public static final int MO = 0;

		/** 来源为手工添加 */
		public static final int HAND = 1;
		
	}

	/**
	 * 调出来源类型
	 * 0其它   1 制令生产调用   2  出货工单BS006102   3  换线工单 bs006661  4 备料上料生产  5 SMT按站位调拨
	 */
	public final static class SwhsrcType{
		/** 其它 */
		public final static int OTHER = 0;
		/**1  制令生产调用*/
		public final static int MO = 1;
		/**2  出货工单  参考 bs006102*/
		public final static int OUT_MN = 2;
		/**3 换线工单 bs006661*/ 
		public final static int TS_MN = 3;
		/** 4 备料上料生产 */
		public final static int AUX_MN = 4;
		/** 5  SMT按站位调拨*/
		public final static int ALLOT = 5;
	}

	/** 
	 * 推送状态 
	 */
	public final static class SendStatus{
		/** 待推送 */
		public final static int TO_BE_SEND = 0;
		/** 正常 */
		public final static int OK = 1;
		/** 推送异常 */
		public final static int ERROR = 2;
	}

	/** 
	 * IMS业务类型 
	 */
	public final static class ImsType{
		/** 不需要处理的消息 */
		public final static int NOT = 0;
		/** MP绑定储位 */
		public final static int BIND_STORELOC = 1;
		/** MP解绑储位 */
		public final static int UNBIND_STORELOC = 2;
		/** MP初始绑定物料 */
		public final static int MP_FIRST = 3;
		/** TEST绑定储位 */
		public final static int TEST_BIND_STORELOC = 4;
		/** TEST解绑储位 */
		public final static int TEST_UNBIND_STORELOC = 5;
		/** MP库存预警 */
		public final static int MP_LOW_WARN = 6;
		/** MP作业完成出库 */
		public final static int MP_WHOLE_MO = 7;
		/** MP工单差异退料 */
		public final static int MP_DIFF = 8;
		/** MP非扫码返仓 */
		public final static int MP_NOT_IMS = 9;
		/** 生产补料出库 */
		public final static int PROD_SUPPLY = 10;
		/** 维修领料出库。 */
		public final static int REPAIR_PICKING = 11;
		/** MN出库-其它类型 */
		public final static int MN_OTHER = 12;
		/** MN出库-生产领料 */
		public final static int MN_PROD = 13;
		/** MN出库-不良品出库 */
		public final static int MN_BAD = 14;
		/** MN出库-补货领料 */
		public final static int MN_SUP = 15;
		/** MN出库-报废 */
		public final static int MN_SCRAP = 16;
		/** MN出库-自定义类型 */
		public final static int MN_CUSTOM = 17;
		/** MN出库-生产销售 */
		public final static int MN_PROD_SELL = 18;
		/** MP退仓--作业中退仓 */
		public final static int MP_RETURN_BACK_MO = 19;
		/** 波次单 */
		public final static int WAVE = 20;
		/** 调拨 */
		public final static int ALLOT= 21;
		/** MP试产工单接收作业 试产领出作业 试产退仓作业 **/
		public final static int MP_TRIAL_PRODUCE_MO=22;
		/** 盘点入库 */
		public final static int TAKE_STOCK=23;		
	}

	/** IMS对应BOS动作推送状态 */
	public final static class ImsStatus{
		/** 待处理 */
		public final static int TO_BE_PROCESSED = 0;
		/** 成功 */
		public final static int OK = 1;
		/** 推送失败  */ 
		public final static int EXCEPTION = 2;
	}

	/** 
	 * IMS业务
	 */
	public final static class QueueStatus{
		/** 待推送 */
		public final static int TO_BE_SEND = 0;
		/** 待执行动作 */
		public final static int TO_BE_PERFORM = 1;
		/** 待IMS处理-增加了执行动作成功 */
		public final static int TO_BE_IMS_PROCESSED = 2;
		/** 正常*/
		public final static int OK = 3;
		/** 推送异常 */
		public final static int SEND_FAILED = 4;
		/** 执行异常 */
		public final static int PERFORM_FAILED = 5;
		/** 待下推ims未处理 */
		public final static int IMS_PROCESSED_FAILED_TB = 6;
		/** 异常下推ims未处理 */
		public final static int IMS_PROCESSED_FAILED_YB = 7;
		/** 撤销执行 */
		public final static int CANCLE_PERFORM = 8;
	}

    /**
     * Every value in this file is a compile-time constant, so Java copies it into each class that
     * reads it. A changed number or string takes effect there only after those classes are
     * recompiled. No holder declares a constructor, so each has an implicit public one. Codes 1 to
     * 6 here carry the same names and numbers as in RcsTaskStatus.
     */
    public static final class SubTaskStatus {
        /**
         * CREATED is 1, so 0 has no name in this class, and an int status that was never assigned
         * matches no state.
         */
        public static final int CREATED = 1;//已创建
        public static final int TRANSPORTING = 2;//搬运中
        public static final int TRANSPORT_ARRIVED = 3;//搬运完成
        public static final int CANCEL = 4;//已取消
        public static final int EXCEPTION = 5;//异常
        /**
         * ABORTED at 6 is the last code that SubTaskStatus and RcsTaskStatus share with the same
         * name and number.
         */
        public static final int ABORTED = 6;//已中止
        /**
         * 7 is where the two task status sets part. Here it is RECEIVED, but in RcsTaskStatus it
         * is FINISH, so a stored 7 can only be read once it is known which set it came from.
         */
        public static final int RECEIVED = 7;//已接收
    }

    /**
     * RcsTaskStatus is a separate final class, and its codes 1 to 6 are literal copies of
     * SubTaskStatus. Editing a number in one leaves the other as it is, so the two agree only
     * while both are kept alike by hand.
     */
    public static final class RcsTaskStatus {
        public static final int CREATED = 1;//已创建
        public static final int TRANSPORTING = 2;//搬运中
        public static final int TRANSPORT_ARRIVED = 3;//搬运完成
        public static final int CANCEL = 4;//已取消
        public static final int EXCEPTION = 5;//异常
        public static final int ABORTED = 6;//已中止
        /**
         * Same number as SubTaskStatus.RECEIVED but a different state; see the note there.
         */
        public static final int FINISH = 7;//完成任务
    }

    /**
     * SITE_LPN 1, SITE_POINT_CODE 2 and SITE_AREA_CODE 3 start at 1 with no 0, so an unassigned
     * int names no site type.
     */
    public static final class ReceiveSiteType {
        public static final int SITE_LPN = 1;//LPN
        public static final int SITE_POINT_CODE = 2;//地标
        public static final int SITE_AREA_CODE = 3;//区域
    }

    /**
     * POINT_TO_POINT 1 and POINT_TO_AREA 2. An int that was never assigned matches neither mode.
     */
    public static final class TransportMode {
        public static final int POINT_TO_POINT = 1;//一键式
        public static final int POINT_TO_AREA = 2;//联动式
    }

    public static final class AgvApiType {
        /**
         * UNKNOWN takes 0, the value an int field holds before it is assigned, so an unset API
         * type reads as unknown rather than as a real call.
         */
        public static final int UNKNOWN = 0;
        /**
         * After UNKNOWN, the call types run from 1 to 17 without a gap, so each number in that
         * range names exactly one call.
         */
        public static final int LPN_POINT_BIND = 1;
        public static final int LPN_POINT_UNBIND = 2;
        public static final int CREATE_RCS_TASK = 3;
        public static final int CONTINUE_RCS_TASK = 4;
        public static final int CANCEL_RCS_TASK = 5;
        public static final int QUERY_TASK_STATUS = 6;
        public static final int QUERY_AGV_STATUS = 7;
        public static final int TASK_CALL_BACK = 8;
        public static final int CREATE_PRE_SCHED_TASK = 9;
        public static final int BOX_APPLY_PASS = 10;
        public static final int APPLY_LIFT_RESOURCE = 11;
        public static final int PERFORM_LIFT_TASK = 12;
        public static final int RELEASE_LIFT_RESOURCE = 13;
        public static final int LIFT_RESOURCE_ARRIVE = 14;
        public static final int LIFT_TASK_FINISH = 15;
        public static final int STOP_ROBOT = 16;
        /**
         * RESUME_ROBOT at 17 is the highest call type. A new type added as 18 keeps the run
         * unbroken.
         */
        public static final int RESUME_ROBOT = 17;
    }

    /**
     * UNKNOWN is 0, IMS is 1 and RCS is 2, so an initiator that was never set reads as UNKNOWN
     * rather than as either system.
     */
    public static final class InitiatorType {
        public static final int UNKNOWN = 0;//未知
        public static final int IMS = 1;//IMS系统创建
        public static final int RCS = 2;//RCS系统创建
    }

    public static final class RespStatus {
        /**
         * The unset default is kept at 0 here and in ResultStatus, while both holders give 1 to
         * success and 2 to failure.
         */
        public static final int UN_RESPONSE = 0;
        public static final int SUCCESS = 1;
        /**
         * SUCCESS 1 and FAILED 2 equal ResultStatus's numbers. ResultCode, by contrast, uses 0 for
         * success and 1 for failure, so a stored 1 means success here but failure there.
         */
        public static final int FAILED = 2;
    }

    /**
     * ResultStatus has the same 0, 1 and 2 as RespStatus, with UNKNOWN in the place of
     * UN_RESPONSE. It is a separate class, so the two stay aligned only while both are edited
     * together.
     */
    public static final class ResultStatus {
        public static final int UNKNOWN = 0;
        public static final int SUCCESS = 1;
        public static final int FAILED = 2;
    }

    /**
     * DEV 1, MTOOL 2 and SPARE 3 follow the same order as the OptSrcType triple DEV_TS, MTOOL_TS,
     * SPARE_TS at 129 to 131. That triple sits 128 higher, so there OptSrcType code = EamModelSrc
     * code + 128, for example DEV 1 with DEV_TS 129.
     */
    public static final class EamModelSrc {
        public static final int DEV = 1;
        public static final int MTOOL = 2;
        public static final int SPARE = 3;
    }

    /**
     * ADD 1, DELETE 2 and MODIFY 3, with no 0, so an unassigned int names no alteration.
     */
    public static final class AlterType {
        public static final int ADD = 1;//ADD
        public static final int DELETE = 2;//DELETE
        public static final int MODIFY = 3;//MODIFY
    }

    /**
     * BEFORE 1 and AFTER 2, with no 0.
     */
    public static final class PushTimeType {
        public static final int BEFORE = 1;//传递前操作
        public static final int AFTER = 2;//传递后操作
    }

    /**
     * LdStat, CtuActionType, ExceCode, EtFlag, QctpSpcl, FaultTypeLv, PrewkItemSrc, PrewkItemFre,
     * MoPrewkStat, MtrlMpTableSrc, CompareFields, BillType, AgMoType and AdjType are declared
     * without final, so unlike the other holders they can be subclassed.
     */
    public static class LdStat {
        public static final int FEEDING_STAT = 1;
        public static final int AFTER_USING = 2;
        /**
         * BLANKING at 3 ends the set. LdStat has no 0, so an unassigned int matches none of its
         * three states.
         */
        public static final int BLANKING = 3;
    }

    /**
     * PICK 1 and PUT 2. Like LdStat, this holder is not declared final.
     */
    public static class CtuActionType {
        public static final int PICK = 1;
        public static final int PUT = 2;
    }

    public static class ExceCode {
        /**
         * Each value is "exce_" in lowercase followed by the three digits of the constant name, so
         * EXCE_085 holds "exce_085". String.equals is case-sensitive, so "EXCE_085" would not
         * match. The numbers are not a continuous run, since 017 is followed by 028, so codes
         * cannot be produced by counting upward.
         */
        public static final String EXCE_001 = "exce_001";
        public static final String EXCE_002 = "exce_002";
        public static final String EXCE_003 = "exce_003";
        public static final String EXCE_004 = "exce_004";
        public static final String EXCE_005 = "exce_005";
        public static final String EXCE_006 = "exce_006";
        public static final String EXCE_007 = "exce_007";
        public static final String EXCE_008 = "exce_008";
        public static final String EXCE_009 = "exce_009";
        public static final String EXCE_010 = "exce_010";
        public static final String EXCE_011 = "exce_011";
        public static final String EXCE_012 = "exce_012";
        public static final String EXCE_013 = "exce_013";
        public static final String EXCE_014 = "exce_014";
        public static final String EXCE_015 = "exce_015";
        public static final String EXCE_016 = "exce_016";
        public static final String EXCE_017 = "exce_017";
        /**
         * From EXCE_028 the numbers are sparse: 028 to 030, 032, 034, 040, 057, 060, 063, 068,
         * 075, 080 to 082 and 084 to 086. A code between them, such as "exce_031", has no constant
         * here.
         */
        public static final String EXCE_028 = "exce_028";
        public static final String EXCE_029 = "exce_029";
        public static final String EXCE_030 = "exce_030";
        public static final String EXCE_032 = "exce_032";
        public static final String EXCE_034 = "exce_034";
        public static final String EXCE_040 = "exce_040";
        public static final String EXCE_057 = "exce_057";
        public static final String EXCE_060 = "exce_060";
        public static final String EXCE_063 = "exce_063";
        public static final String EXCE_068 = "exce_068";
        public static final String EXCE_075 = "exce_075";
        public static final String EXCE_080 = "exce_080";
        public static final String EXCE_081 = "exce_081";
        public static final String EXCE_082 = "exce_082";
        public static final String EXCE_084 = "exce_084";
        public static final String EXCE_085 = "exce_085";
        /**
         * EXCE_086 holds the highest number in ExceCode.
         */
        public static final String EXCE_086 = "exce_086";
    }

    public static class EtFlag {
        /**
         * USABLE is 0, so an int field that was never set reads as usable, not as unknown. The
         * same holds for MasMtrlType.MTRL, AttrSrc.HANDLE_IN, PmnAuditStat.ING, BillType.MO_BILL
         * and AgMoType.MORE_PRODUCE.
         */
        public static final int USABLE = 0;
        public static final int ONLY_ONE = 1;
        /**
         * ONLY_ONE 1 and UNUSABLE 2 both need an explicit store, since an unset field already
         * reads as USABLE.
         */
        public static final int UNUSABLE = 2;
    }

    public static final class PsplFstRs {
        /**
         * 0 is the state before any result is recorded; pass and fail take 1 and 2.
         */
        public static final int UNKNOWN = 0;//点检未确认
        public static final int PASS = 1;//点检成功
        public static final int NG = 2;//点检失败
    }

    /**
     * GENERAL_EXEC 1 and INFORM_INFO 2, with no 0.
     */
    public static final class ExceDocType {
        public static final int GENERAL_EXEC = 1;//常规执行
        public static final int INFORM_INFO = 2;//通知执行
    }

    /**
     * NO_HAND is 1 here and in CexceStat, but 0 in ExceHandStat, so the same name has two numbers.
     * Statuses run 1 to 5 in the order listed.
     */
    public static final class ExceDocStat {
        public static final int NO_HAND = 1;//未处理
        public static final int IS_SIGN = 2;//已签收
        public static final int PRE_SECURE = 3;//预处理
        public static final int IS_SECURE = 4;//已处理
        /**
         * IS_UPGRADE at 5 is the highest status. The five statuses run from 1 to 5 without a gap.
         */
        public static final int IS_UPGRADE = 5;//已升级
    }

    /**
     * EXEC_ATT 1 and COM_ATT 2, with no 0.
     */
    public static final class ExceAttType {
        public static final int EXEC_ATT = 1;//执行附件
        public static final int COM_ATT = 2;//完工附件
    }

    /**
     * DEFAULT takes 1, so each channel here is one higher than in TemplateType: EMAIL is 2 here
     * and 1 there, and WECHAT_ENTERPRISE is 5 here and 4 there. A value from one class read with
     * the other's names lands on the next channel.
     */
    public static final class ExceDistType {
        public static final int DEFAULT = 1;//默认
        public static final int EMAIL = 2;//邮件
        public static final int WECHAT = 3;//微信
        public static final int DINGTALK = 4;//钉钉
        public static final int WECHAT_ENTERPRISE = 5;//企微
    }

    /**
     * Four notice kinds run from 1 to 4 with no 0.
     */
    public static final class ExceDistStat {
        public static final int TRIGGER_NOTICE = 1;//触发通知
        public static final int UP_NOTICE = 2;//升级通知
        public static final int TIMEOUT_NOTICE = 3;//超时通知
        public static final int RETURN_NOTICE = 4;//退回通知
    }

    /**
     * Nine station types run from 1 to 9 with no 0, so an int that was never assigned names no
     * type.
     */
    public static final class WpType {
        public static final int COMMON = 1;//普通
        public static final int QC = 2;//质检
        public static final int TRANS = 3;//搬运
        public static final int PACKING = 4;//打包
        public static final int ACCS = 5;//配件相关
        public static final int IN_OUT = 6;//出入库
        public static final int REPAIR = 7;//维修
        public static final int BAT_QC = 8;//电池质检
        public static final int REVOKE = 9;//收紧
    }

    /**
     * Values run from 1 to 9 with no gap, and OTHER at 9 is the last.
     */
    public static final class WpDtType {
        public static final int CUTTING = 1;//车
        public static final int TURNING = 2;//铣
        public static final int DRILLING = 3;//刨
        public static final int ROLLING = 4;//钻
        public static final int BORING = 5;//镗
        public static final int GRINDING = 6;//磨
        public static final int MILLING = 7;//铣
        public static final int RUBBING = 8;//研
        public static final int OTHER = 9;//其它
    }

    /**
     * SELF_MADE 1 and OUTSOURCE 2, with no 0.
     */
    public static final class WpWorkType {
        public static final int SELF_MADE = 1;//自制
        public static final int OUTSOURCE = 2;//委外
    }

    /**
     * AssySeq holds only DEFAULT at 0, the value an int already has before assignment, so an unset
     * sequence equals DEFAULT.
     */
    public static final class AssySeq{
        public static final int DEFAULT = 0;//默认
    }

    /**
     * PL is 1 here and in CalResType, but 2 is WC here and WU there. A resource type carried
     * between the two holders keeps its meaning only for PL.
     */
    public static final class PhaseResource{
        public static final int PL = 1;//生产线
        public static final int WC = 2;//工位
        public static final int TEAM = 3;//班组
    }

    /**
     * SPECIFIED_VALUE 1 and GENERAL_VALUE 2, with no 0.
     */
    public static final class TpAttrType {
        public static final int SPECIFIED_VALUE = 1;//指定值
        public static final int GENERAL_VALUE = 2;//全局值
    }

    public static final class AttrSrc {
        public static final int HANDLE_IN = 0;//手工录入
        public static final int DEV_CONNECT = 1;//设备连接
        public static final int OFF = 2;//关联
    }

    public static final class MasMtrlType {
        public static final int MTRL = 0;//料号
        public static final int CONTAINER = 1;//容器
    }

    /**
     * START 1 and END 2, with no 0.
     */
    public static final class ProStat  {
        public static final int START = 1;//开始
        public static final int END = 2;//结束
    }

    /**
     * TEAM_LEADER 1 through TEAM_MEMBERS 3, with no 0.
     */
    public static final class TeamPosition  {
        public static final int TEAM_LEADER = 1;//班长
        public static final int DEPUTY_TEAM_LEADER = 2;//副班长
        public static final int TEAM_MEMBERS = 3;//组员
    }

    /**
     * ProcessNum holds only DEFAULT, at 1. Unlike AssySeq.DEFAULT, it is not the value of an
     * unassigned int.
     */
    public static final class ProcessNum  {
        public static final int DEFAULT = 1;//默认
    }

    /**
     * Grades here run from 1 to 5 with no 0. SpcGrade instead uses 0 for UNKNOWN and names 5 E, so
     * MoLevel.F and SpcGrade.E are both 5.
     */
    public static final class MoLevel{
        public static final int A = 1;//A级
        public static final int B = 2;//B级
        public static final int C = 3;//C级
        public static final int D = 4;//D级
        /**
         * F is 5, directly after D at 4, and there is no E code. Value order follows letter order,
         * but the letters are not consecutive.
         */
        public static final int F = 5;//F级
    }

    /**
     * Codes 0 to 2 repeat EmpExamStat's ING, SUBMITTED and CHECKED, and CLOSED adds 3. An unset
     * int reads as ING in both.
     */
    public static final class PmnAuditStat  {
        public static final int ING = 0;//录入中
        public static final int SUBMITTED = 1;//已提交
        public static final int CHECKED = 2;//已审核
        public static final int CLOSED = 3;//已关闭

    }

    /**
     * ONLY_MAIN 1 and ALL_MTRL 2, with no 0.
     */
    public static final class CprBomType  {
        public static final int ONLY_MAIN = 1;//仅主料BOM
        public static final int ALL_MTRL = 2;//全部料号
    }

    /**
     * NOT_RELEASED 1, JOB_WORK 2 and COMPLETE 3 rise in order, with no 0, so value >= JOB_WORK
     * matches both a running job and a finished one.
     */
    public static final class MoJobStat  {
        public static final int NOT_RELEASED = 1;//未下达
        public static final int JOB_WORK = 2;//作业中
        public static final int COMPLETE = 3;//完工
    }

    /**
     * BsMoGeneral, BsNotIms, BsMoSmt and BsMoMas reuse operation names but not numbers. SPLIT_DT
     * is 6 here, 10 in BsNotIms, 5 in BsMoSmt and 6 in BsMoMas. A code means something only
     * together with its holder, and a code from one holder must not be handed to code that reads
     * another.
     */
    public static final class BsMoGeneral{
        public static final int QUER_BS_PT_STORE = 1;
        public static final int GET_PERSON_NUM = 2;
        public static final int GET_STDCY_DATA_AFTER_PERSON_NUM = 3;
        public static final int GET_PEDATE_FOR_MO = 4;
        public static final int JUDE_TP_CODE_IS_READONLY = 5;
        public static final int SPLIT_DT = 6;
        public static final int REPORT_SUM_TQTY = 7;
        public static final int GET_TP_TPSTRU_INFO = 8;
        public static final int GET_MO_GROUP_DT = 9;
        public static final int QUERY_MO_GRP_LIST = 10;
        public static final int CALCULATE_SIMILARITY = 11;
        public static final int ADD_TO_MO_GRPS = 12;
        public static final int REM_FROM_MO_GRPS = 13;
        public static final int GET_LBCRE_TYPE_VALUE = 14;
        public static final int BS_SKU_GRP_CHECK_DATA = 15;
        public static final int CHECKCUST_FIFORULE_BELONG_MOFIFORULE = 16;
        public static final int BS_SHOW_ANALY_DATA_FORM = 17;
        public static final int GET_MO_GROUP = 18;
        public static final int GET_PBDATE_FO_PL_OR_PT = 19;
        public static final int CHECK_STORE_CODE = 20;
        public static final int JUDGE_MTRL_MG_TYPE = 21;
        public static final int CREAT_DATA = 22;
        /**
         * 23 has no counterpart in BsMoMas, which otherwise matches this holder number for number
         * from 1 to 22.
         */
        public static final int CHECK_GROUP_DT_CHANGE = 23;
    }

    /**
     * The names are the same as in BsMoGeneral, but in a different order. CHECK_MO_IS_REPORT at 14
     * appears in none of the other three operation holders.
     */
    public static final class BsNotIms{
        /**
         * INIT_PB_DATE 1 and INIT_PE_DATE 2 appear only in BsNotIms among the four operation
         * holders.
         */
        public static final int INIT_PB_DATE = 1;
        public static final int INIT_PE_DATE = 2;
        public static final int REPORT_SUM_TQTY = 3;
        public static final int BS_SKU_GRP_CHECK_DATA = 4;
        public static final int GET_MO_GROUP = 5;
        public static final int GET_MO_GROUP_DT = 6;
        public static final int CALCULATE_SIMILARITY = 7;
        public static final int CREAT_DATA = 8;
        public static final int QUER_BS_PT_STORE = 9;
        public static final int SPLIT_DT = 10;
        public static final int QUERY_MO_GRP_LIST = 11;
        public static final int ADD_TO_MO_GRPS = 12;
        public static final int REM_FROM_MO_GRPS = 13;
        public static final int CHECK_MO_IS_REPORT = 14;
        public static final int BS_SHOW_ANALY_DATA_FORM = 15;
        public static final int CHECKCUST_FIFORULE_BELONG_MOFIFORULE = 16;
        public static final int JUDGE_MTRL_MG_TYPE = 17;
        public static final int CHECK_GROUP_DT_CHANGE = 18;
    }

    /**
     * The SMT-only codes 19 to 23 sit before CHECK_GROUP_DT_CHANGE, so that operation is 24 here,
     * 23 in BsMoGeneral and 18 in BsNotIms.
     */
    public static final class BsMoSmt{
        /**
         * QUER_BS_PT_STORE is 1 here, in BsMoGeneral and in BsMoMas, but 9 in BsNotIms.
         */
        public static final int QUER_BS_PT_STORE = 1;
        public static final int GET_PEDATE_FOR_MO = 2;
        public static final int JUDE_TP_CODE_IS_READONLY = 3;
        public static final int GET_LBCRE_TYPE_VALUE = 4;
        public static final int SPLIT_DT = 5;
        public static final int REPORT_SUM_TQTY = 6;
        public static final int GET_MO_GROUP_DT = 7;
        public static final int QUERY_MO_GRP_LIST = 8;
        public static final int CALCULATE_SIMILARITY = 9;
        public static final int ADD_TO_MO_GRPS = 10;
        public static final int REM_FROM_MO_GRPS = 11;
        public static final int BS_SKU_GRP_CHECK_DATA = 12;
        /**
         * CHECKCUST_FIFORULE_BELONG_MOFIFORULE is 13 here but 16 in the other three operation
         * holders.
         */
        public static final int CHECKCUST_FIFORULE_BELONG_MOFIFORULE = 13;
        public static final int BS_SHOW_ANALY_DATA_FORM = 14;
        public static final int GET_MO_GROUP = 15;
        public static final int CHECK_STORE_CODE = 16;
        /**
         * JUDGE_MTRL_MG_TYPE is 17 here and in BsNotIms, but 21 in BsMoGeneral and BsMoMas.
         */
        public static final int JUDGE_MTRL_MG_TYPE = 17;
        public static final int CREAT_DATA = 18;
        public static final int GET_MO_GRP_TYPE_BY_MO_GRP = 19;
        public static final int GET_ANALY_INFO_TYPE = 20;
        public static final int CHECK_WPLAN_SMT_BOMSIDE = 21;
        public static final int JUDE_WPLAN_HAVEDATA = 22;
        public static final int JUDGE_NEED_ASK = 23;
        public static final int CHECK_GROUP_DT_CHANGE = 24;
    }

    /**
     * The numbering is identical to BsMoGeneral for 1 to 22, so a value from one reads the same in
     * the other. Nothing in the code keeps the two aligned if either one changes.
     */
    public static final class BsMoMas{
        public static final int QUER_BS_PT_STORE = 1;
        public static final int GET_PERSON_NUM = 2;
        public static final int GET_STDCY_DATA_AFTER_PERSON_NUM = 3;
        public static final int GET_PEDATE_FOR_MO = 4;
        public static final int JUDE_TP_CODE_IS_READONLY = 5;
        public static final int SPLIT_DT = 6;
        public static final int REPORT_SUM_TQTY = 7;
        public static final int GET_TP_TPSTRU_INFO = 8;
        public static final int GET_MO_GROUP_DT = 9;
        public static final int QUERY_MO_GRP_LIST = 10;
        public static final int CALCULATE_SIMILARITY = 11;
        public static final int ADD_TO_MO_GRPS = 12;
        public static final int REM_FROM_MO_GRPS = 13;
        public static final int GET_LBCRE_TYPE_VALUE = 14;
        public static final int BS_SKU_GRP_CHECK_DATA = 15;
        public static final int CHECKCUST_FIFORULE_BELONG_MOFIFORULE = 16;
        public static final int BS_SHOW_ANALY_DATA_FORM = 17;
        public static final int GET_MO_GROUP = 18;
        public static final int GET_PBDATE_FO_PL_OR_PT = 19;
        public static final int CHECK_STORE_CODE = 20;
        public static final int JUDGE_MTRL_MG_TYPE = 21;
        /**
         * CREAT_DATA at 22 is the last code here, the same number as in BsMoGeneral. BsNotIms
         * gives it 8 and BsMoSmt gives it 18.
         */
        public static final int CREAT_DATA = 22;
    }

    /**
     * PROCESS 1, HEAT_TREATMENT 2 and ASSEMBLE 3, with no 0.
     */
    public static final class WpKind{
        public static final int PROCESS = 1;//加工
        public static final int HEAT_TREATMENT = 2;//热处理
        public static final int ASSEMBLE = 3;//装配
    }

    /**
     * IS_OUT 1, IS_MG 2 and OTHER 3. OTHER ends the set, so a new kind would take 4, after the
     * catch-all.
     */
    public static class QctpSpcl  {
        public static final int IS_OUT = 1;//电镀
        public static final int IS_MG = 2;//精密（输入10分钟内、输出五分钟内/输出10分钟内）
        public static final int OTHER = 3;//其它
    }

    /**
     * Levels run from ONE at 1 to THREE at 3 in the order declared, so in an ascending sort a
     * lower number comes first.
     */
    public static class FaultTypeLv{//故障类型紧急程度
        public static final int ONE = 1;//影响产品质量
        public static final int TOW = 2;//影响产量
        public static final int THREE = 3;//不影响量产
    }

    /**
     * TEXT 1 and SQL 2, with no 0.
     */
    public static class PrewkItemSrc  {
        public static final int TEXT = 1;//文本
        public static final int SQL = 2;//SQL
    }

    /**
     * EVERY_TIME_CONFIRM 1 and ONE_CONFIRM 2, with no 0.
     */
    public static class PrewkItemFre  {
        public static final int EVERY_TIME_CONFIRM = 1;//每次确认
        public static final int ONE_CONFIRM = 2;//一次确认
    }

    /**
     * UNKNOWN is 0, then UNCONFIRMED 1, CONFIRMING 2 and CONFIRMED 3 in order. A test value >=
     * CONFIRMING matches both a confirmation under way and a finished one.
     */
    public static class MoPrewkStat  {
        public static final int UNKNOWN = 0;//未知
        public static final int UNCONFIRMED = 1;//未确认
        public static final int CONFIRMING = 2;//确认中
        public static final int CONFIRMED = 3;//已确认
    }

    /**
     * Values run 1 to 38 without gaps. A freeze code is not a fixed offset from its source.
     * MN_PROD 13 becomes MN_PROD_LOCK 20, and MN_PRODUCT_OUT 19 becomes 26, which is +7 in both
     * cases. AUX_SUPPLY 11 becomes AUX_SUPPLY_LOCK 27, which is +16.
     */
    public static class MtrlMpTableSrc{
        public static final int SMT_FIRST = 1;//SMT上料
        public static final int SMT_WHOLE = 2;//SMT整盘上料
        public static final int SMT_LOW_WARN = 3;//SMT低片预警
        public static final int SMT_DIFF = 4;//SMT差异上料
        public static final int MES_FIRST = 5;//MES上料
        public static final int MES_WHOLE = 6;//MES整盘上料
        public static final int MES_LOW_WARN = 7;//MES低片预警
        public static final int MES_DIFF = 8;//MES差异上料
        public static final int RETURN_BACK_MO = 9;//退供单上料
        public static final int NOT_IMS_MO = 10;//非IMS工单上料
        public static final int AUX_SUPPLY = 11;//辅料供应
        public static final int AUX_RCV = 12;//辅料领用
        public static final int MN_PROD = 13;//生产入库
        public static final int MN_OTHER = 14;//其它入库
        public static final int MN_BAD = 15;//不良入库
        public static final int MN_SUP = 16;//供应商入库
        public static final int MN_SCRAP = 17;//报废入库
        public static final int MN_DEFINE = 18;//自定义收货类型入库
        public static final int MN_PRODUCT_OUT = 19;//生产出库
        /**
         * The freeze codes 20 to 26 follow the same order as MN_PROD to MN_PRODUCT_OUT at 13 to
         * 19, so for those seven the frozen code is always the source plus 7. For example,
         * MN_SCRAP 17 becomes MN_SCRAP_LOCK 24.
         */
        public static final int MN_PROD_LOCK = 20;//生产收货冻结
        public static final int MN_OTHER_LOCK = 21;//其它入库冻结
        public static final int MN_BAD_LOCK = 22;//不良入库冻结
        public static final int MN_SUP_LOCK = 23;//供应商收货冻结
        public static final int MN_SCRAP_LOCK = 24;//报废入库冻结
        public static final int MN_DEFINE_LOCK = 25;//自定义入库冻结
        public static final int MN_PRODUCT_OUT_LOCK = 26;//生产出库冻结
        public static final int AUX_SUPPLY_LOCK = 27;//辅料供应冻结
        public static final int AUX_RCV_LOCK = 28;//辅料领用冻结
        public static final int TRIAL_PRODUCE_MO = 29;//试产转量产
        public static final int OUT_STORE_CANCEL = 30;//扣料
        public static final int BATCH_OUT_STORE_CANCEL = 31;//批量扣料
        public static final int BACK_MTRL = 32;//退料入库
        public static final int BATCH_BACK_MTRL = 33;//批量退料入库
        public static final int NOT_IMS_BACK_MTRL = 34;//非IMS工单退料
        public static final int NOT_IMS_MO_MP_CANCEL = 35;//非IMS工单已上料扣料
        public static final int BAD_BACK_MTRL = 36;//不良扣料
        public static final int BAD_BACK_MTRL_CONFIRM = 37;//不良扣料确认
        /**
         * BAD_BACK_MTRL_NOT_BILL at 38 is the highest code. Codes 36 to 38 share the BAD_BACK_MTRL
         * prefix but are three separate values, so a test for 36 alone misses the other two.
         */
        public static final int BAD_BACK_MTRL_NOT_BILL = 38;//不良扣料(无工单)
    }

    public static class CompareFields{
        /**
         * Values run 0 to 25 without gaps, 26 fields in all. Adding the next field as 26 keeps the
         * run unbroken.
         */
        public static final int ORG_CODE = 0;//工厂
        /**
         * ORG_CODE takes 0, the value an int has before assignment, so an unset field code names
         * ORG_CODE rather than nothing.
         */
        public static final int LPN = 1;//LOT
        public static final int MTRL_CODE = 2;//物料条码
        public static final int QLTY_STAT =3;//质量状态
        public static final int STORE_CODE =4;//仓库
        public static final int PO_CODE = 5;//采购单
        public static final int ASN = 6;//ASN号
        public static final int STORELOC_CODE = 7;//物料位置
        public static final int SUP_CODE = 8;//供应商
        public static final int SUP_MTRL_CODE = 9;//采购供应商物料号
        public static final int LOTNO = 10;//批号
        public static final int ERP_LOTNO = 11;//第三方批号
        public static final int DC = 12;//D/C
        public static final int MF_DATE = 13;//生产日期
        public static final int MF_CODE = 14;//制造商
        public static final int MF_MTRL_CODE = 15;//制造商物料号
        public static final int CUST_CODE = 16;//客户
        public static final int CUST_MTRL_CODE = 17;//客户物料号
        public static final int IS_SCRAP = 18;//是否报废
        public static final int SCFM_CODE = 19;//作业方式类型
        public static final int EXT_LPN = 20;//外部LOT
        public static final int IS_RC =  21;//是否为取杯
        public static final int SKU_CODE =  22;//物料SKU
        public static final int COUNTRY_CODE =  23;//生产国
        public static final int REMARK =  24;//备注
        /**
         * RMA_CODE at 25 is the highest field code.
         */
        public static final int RMA_CODE = 25;//RMA号
    }

    /**
     * CltType holds one type, MES_SIMPLE_LOAD_MTRL at 1. OptSrcType.MES_SIMPLE_LOAD_MTRL has the
     * same name but the value 120.
     */
    public static final class CltType{
        public static final int MES_SIMPLE_LOAD_MTRL = 1;//MES简单上料
    }

    /**
     * SCAN 1, SELECTOR 2 and HANDLE_INPUT 3, with no 0.
     */
    public static final class CltMethod{
        public static final int SCAN = 1;//扫描
        public static final int SELECTOR = 2;//选择器
        public static final int HANDLE_INPUT = 3;//手工录入
    }

    /**
     * OUT_BILL at 1 must be stored to mark an outgoing bill. An unassigned int reads as the other
     * type.
     */
    public static class BillType{
        public static final int MO_BILL = 0;//生产订单
        public static final int OUT_BILL = 1;//成品出货单
    }

    /**
     * MORE_PRODUCE to TRIAL_PRODUCE take 0 to 3 exactly as in PhasePrmCode.Mespp0001, each in its
     * own class. ALL at 100 has no counterpart there.
     */
    public static class AgMoType{
        public static final int MORE_PRODUCE = 0;//继续生产
        public static final int IN_BACK = 1;//入库退回
        public static final int RETURN_BACK = 2;//回返退回
        public static final int TRIAL_PRODUCE = 3;//试产
        /**
         * ALL sits at 100, well above the type codes 0 to 3, so new types can be added after 3
         * without colliding with it.
         */
        public static final int ALL = 100;//所有
    }

    public static class AdjType{
        public static final int LOC_SPLIT = 1;//库位拆分
        public static final int LOC_ADJUST = 2;//库位调整
        public static final int DEL_LOC = 3;//删除库位
        public static final int DEL_MTRL = 4;//删除供应商物料
        public static final int ADD_FEED = 5;//添加需求物料
        public static final int ADD_REP_FEED = 6;//添加替代物料
        /**
         * No constant here uses 6 plus one or 16, so the values are not a continuous range from 1
         * to 19. A loop or range check over them would meet numbers with no name.
         */
        public static final int ADD_POINT = 8;//添加站点位置
        public static final int DEL_POINT = 9;//删除站点位置
        public static final int WP_MTRL_ADJUST = 10;//站点料号调整
        public static final int POLARITY_ADJUST = 11;//极性调整
        public static final int SKU_ADJUST = 12;//SKU调整
        public static final int P_DEL_LOC = 13;//物料上料后（按扫描顺序位置0）全部删除
        public static final int P_POINT_ADJUST = 14;//物料上料后，调整站点
        public static final int NO_CONTROL_ADJUST = 15;//免防控物料调站点
        public static final int CHECK_CODE_ADJUST = 17;//校验码调整
        public static final int DOSAGE_ADJUST = 18;//用量分配
        /**
         * AUTO_MATERIAL_FEED_ADJUST at 19 is the highest adjustment code.
         */
        public static final int AUTO_MATERIAL_FEED_ADJUST = 19;//按料调整--自动上料
    }

    /**
     * Eight ranges run from 1 to 8 with no gap and no 0.
     */
    public static final class UserCtlRange {
        public static final int RACK_MOVE = 1;
        public static final int STORE_ACC_MGE = 2;
        public static final int MP = 3;
        public static final int BACK = 4;
        public static final int ALLOT = 5;
        public static final int TAKE_STOCK = 6;
        public static final int MSD_PROC_MGE = 7;
        public static final int SP_GLUE_PROC_MGE = 8;
    }

    public static final class MtrlPowerTag {
        /**
         * Unknown is 1 here, not 0 as in most holders. An unset int field, which holds 0,
         * therefore matches none of these three tags.
         */
        public static final int UNKNOW = 1;
        public static final int NO_PERM = 2;
        public static final int HAS_PERM = 3;
    }

    /**
     * SCRAP 1, MERGE 2, DELETE 3 and SPLIT_ZERO 4, with no 0.
     */
    public static final class MasLbChangeType {
        public static final int SCRAP = 1;
        public static final int MERGE = 2;
        public static final int DELETE = 3;
        public static final int SPLIT_ZERO = 4;
    }

    /**
     * BEHAVIOR_API 1 and IN_PARAM_API 2, with no 0.
     */
    public static final class ApiType {
        public static final int BEHAVIOR_API = 1;
        public static final int IN_PARAM_API = 2;
    }

    /**
     * COMMON 1, SMT 2 and PCB 4 have the same numbers as in PhaseType. MAS is 3 here but 5 there,
     * where 3 is NOT_IMS, so a stored 3 means MAS for Trade but NOT_IMS for PhaseType.
     */
    public static final class Trade {
        public static final int COMMON = 1;
        /**
         * SMT is 2 here but 4 in StepType and BehaviorType. The same name has different numbers,
         * so the value must be read with its holder.
         */
        public static final int SMT = 2;
        public static final int MAS = 3;
        public static final int PCB = 4;
    }

    /**
     * StepType and BehaviorType give the same five names the same values, 1 to 5. A value carried
     * from one to the other keeps its meaning only while both lists stay alike.
     */
    public static final class StepType {
        public static final int ASSEMBLE = 1;
        public static final int PACK = 2;
        public static final int TEST = 3;
        public static final int SMT = 4;
        public static final int COMMON = 5;
    }

    /**
     * ACT 1 and API 2, with no 0.
     */
    public static final class InstructType {
        public static final int ACT = 1;
        public static final int API = 2;
    }

    /**
     * PC 1 and PDA 2, with no 0.
     */
    public static final class HardwareType {
        public static final int PC = 1;
        public static final int PDA = 2;
    }

    /**
     * DEFAULT is 1, not 0, so an int that was never assigned does not equal the default direction
     * here.
     */
    public static final class PrintDirection {
        public static final int DEFAULT = 1;
        public static final int ROTATION = 2;
    }

    /**
     * UNKNOWN 0 leaves an unset field as unknown. WAIT_SWITCH 1 and END_SWITCH 2 each need an
     * explicit store.
     */
    public static final class BehaviorChgStat {
        public static final int UNKNOWN = 0;
        public static final int WAIT_SWITCH = 1;
        public static final int END_SWITCH = 2;
    }

    public static final class BehaviorType {
        public static final int ASSEMBLE = 1;
        public static final int PACK = 2;
        public static final int TEST = 3;
        public static final int SMT = 4;
        public static final int COMMON = 5;
    }

    public static final class NodeType {
        /**
         * START is 0 and END is 100, leaving room for node kinds to be added after DEV_STEP at 2
         * without reaching END.
         */
        public static final int START = 0;
        public static final int PROCESS_STEP = 1;
        public static final int DEV_STEP = 2;
        public static final int END = 100;
    }

    public static final class LineType {
        public static final int NORMAL_JUMP = 1;
        public static final int RULE_JUMP = 2;
        /**
         * LAST_LOOP sits between the two jump kinds. The numbers give no grouping of jumps apart
         * from loops.
         */
        public static final int LAST_LOOP = 3;
        /**
         * RETRACT_JUMP at 4 is the highest line kind.
         */
        public static final int RETRACT_JUMP = 4;
    }

    /**
     * BEFORE_MSG 1, AFTER_MSG 2 and AFTER_NG_MSG 3, with no 0.
     */
    public static final class MsgSrc {
        public static final int BEFORE_MSG = 1;
        public static final int AFTER_MSG = 2;
        /**
         * AFTER_NG_MSG at 3 is a separate source, not a flag combined with AFTER_MSG at 2. The
         * values are plain codes, not bits.
         */
        public static final int AFTER_NG_MSG = 3;
    }

    /**
     * SMALL 1, MIDDLE 2 and LARGE 3 rise with size, so a numeric comparison such as value >=
     * MIDDLE puts them in order.
     */
    public static final class CssType {
        public static final int SMALL = 1;
        public static final int MIDDLE = 2;
        public static final int LARGE = 3;
    }

    /**
     * Every constant in these nested classes is a compile-time int or String constant, so javac
     * copies its value into each class that reads it. Changing a value means rebuilding the
     * callers. The groups reuse the same small numbers as plain ints, so nothing at compile time
     * stops a value from one group being passed where another is expected. SUCCESS is 0, so an int
     * result that was never set reads as success.
     */
    public static final class ResultCode
    {
        public final static int SUCCESS = 0;// '成功'
        /**
         * FAILED is 1, the value that ResultStatus.SUCCESS and RespStatus.SUCCESS hold, so a
         * result must be read with the holder it came from.
         */
        public final static int FAILED =  1;// '失败'
    }

    /**
     * NOT_LOADED 1 and LOADED 2, with no 0, so an unset int is neither state.
     */
    public static final class JarLoadStat
    {
        public final static int NOT_LOADED =  1; //未加载
        public final static int LOADED =  2; //已加载
    }

    /**
     * PROD 1 and MO 2, with no 0.
     */
    public static final class LocdecObjType
    {
        public final static int PROD = 1; //货品
        public final static int MO = 2; //工单
    }

    /**
     * The three modes go from both steps synchronous to both asynchronous. No mode has an
     * asynchronous check with a synchronous save, so only those three combinations exist.
     */
    public static final class DataTransType
    {
        public final static int DATA_CHECK_SYNC_SAVE_SYNC = 1; // 同步校验, 同步存盘
        public final static int DATA_CHECK_SYNC_SAVE_ASYNC = 2;// 同步校验, 异步存盘
        public final static int DATA_CHECK_ASYNC_SAVE_ASYNC = 3; // 异步校验, 异步存盘
    }

    /**
     * 0 is a real mode here, not an unset marker, so an int left at its default selects
     * MO_T_QTY_LOCAL_FROM_DEV.
     */
    public static final class SmtSubqtyType
    {
        public final static int MO_T_QTY_LOCAL_FROM_DEV = 0; ///< 减少SMT本地缓存的工单下线数, 这时SMT本地缓存中的工单跟踪数量(<tot_qty>)将会在原来的基础上减去这个数量({mo_t_qty})
        public final static int MO_T_QTY_FROM_WP = 1; ///< 减少缓存在全局数据中的工单跟踪数量, 一般会在SMT本地缓存没有此工单时, 从此处获取工单跟踪数量
        public final static int MO_T_QTY_LOCAL_FROM_WP = 2; ///< 更新SMT本地缓存中工单的数量, 将会在SMT本地缓存中跟踪的数量基础上减去这个数量({mo_t_qty})(货品跟工单一样)
    }

    /**
     * 0 = unknown, 1 = pass, 2 = NG is the same scale as ClRs and SplItemRs.
     */
    public static final class EmpExamRt
    {
        public final static int UNKNOWN = 0;   // 未知
        public final static int PASS = 1; // 通过
        public final static int NG = 2;   // 失败
    }

    /**
     * ING is 0, so an exam whose state was never set reads as still in progress.
     */
    public static final class EmpExamStat
    {
        public final static int ING = 0;   ///考试中
        public final static int SUBMITTED = 1; ///已交卷
        public final static int CHECKED = 2;   ///已批改
    }

    /**
     * MANUAL 1 and OTHER 2, the same as WplanSrcType. Like WplanSrcType, this class is not
     * declared final.
     */
    public static class ExamSrcType
    {
        public final static int MANUAL = 1; ///<手工录入
        public final static int OTHER = 2;  ///<其他
    }

    /**
     * The combined codes join two single codes with an underscore, old-batch print first.
     * "olp_cnl" is OLD_LPN_PRINT + "_" + COLLECT_NEW_LPN, and "olp_acnlp" is OLD_LPN_PRINT + "_" +
     * AUTO_CREATE_NEW_LPN_PRINT. They are written as literals, so a change to a single code must
     * be repeated in the combined ones by hand. Compare with equals.
     */
    public static class SeqLpnSplitModel // 流水批次拆批模型
    {
        /**
         * The single codes "acnlp", "cnl" and "olp" contain no underscore, so splitting a combined
         * code on "_" gives back its two parts. For example, "olp_cnl".split("_") yields "olp" and
         * "cnl".
         */
        public final static String AUTO_CREATE_NEW_LPN_PRINT = "acnlp"; ///<自动创建新批次并打印
        public final static String OLD_LPN_PRINT_AND_AUTO_CREATE_NEW_LPN_PRINT = "olp_acnlp"; ///<旧批次打印并自动创建新批次并打印
        public final static String COLLECT_NEW_LPN = "cnl"; ///<手工录入新批次号
        public final static String OLD_LPN_PRINT_AND_COLLECT_NEW_LPN = "olp_cnl"; ///<旧批次打印并手工录入新批次号
        public final static String OLD_LPN_PRINT = "olp";   ///<旧批次打印
    }

    /**
     * EMAIL 1 to WECHAT_ENTERPRISE 4, with no 0. ExceDistType lists the same channels one higher.
     */
    public static class TemplateType
    {
        public final static int EMAIL = 1; ///<Email
        public final static int WECHAT = 2; ///<微信
        public final static int DINGTALK = 3;   ///<钉钉
        public final static int WECHAT_ENTERPRISE = 4; ///<企业微信
    }

    /**
     * VARIABLE 1 and COUNTING 2, with no 0.
     */
    public static final class SpcDataType // (SPC 数据类型)
    {
        public final static int VARIABLE = 1; // 计量型数据(variable)
        public final static int COUNTING = 2; // 计数型数据(counting)
    }

    /**
     * BILATERAL 1, UNILATERAL_UPPER 2 and UNILATERAL_LOWER 3, with no 0.
     */
    public static final class SpecType // (SPC 规格类型)
    {
        public final static int BILATERAL = 1; // 双边规格 Bilateral
        public final static int UNILATERAL_UPPER = 2; // 单边规格 Unilateral Upper
        public final static int UNILATERAL_LOWER = 3; // 单边规格 Unilateral Lower
    }

    /**
     * CONTINUOUS 1 and RANDOM 2, with no 0.
     */
    public static final class SampMethod
    {
        public final static int CONTINUOUS = 1; ///< 连续抽样
        public final static int RANDOM = 2; ///< 随机抽样
    }

    /**
     * Codes 1 to 4 are the mean, median and single-value charts, and 5 to 8 are the p, np, c and u
     * charts. A test value <= SINGLE_MOV_RANGE_CHART selects the first group, and there is no 0.
     */
    public static final class CrtCcType
    {
        public final static int MEAN_RANGE_CHART = 1; ///< 平均值-极差图
        public final static int MEAN_STD_CHART = 2; ///< 平均值-标准差图
        public final static int MEDIAN_RANGE_CHART = 3; ///< 中位值-极差图
        public final static int SINGLE_MOV_RANGE_CHART = 4; ///< 单值-移动极差图
        public final static int BAD_RATE_CHART = 5; ///< 不良率(p图)
        public final static int BAD_COUNT_CHART = 6; ///< 不良数(np图)
        public final static int DEFECT_COUNT_CHART = 7; ///< 缺陷数(c图)
        public final static int UNIT_DEFECT_COUNT_CHART = 8; ///< 单位产品缺陷数(u图)
    }

    /**
     * 0 is a real source here (the product station parameters), not an unset marker.
     */
    public static final class LbwpDpartDtsrc
    {
        public final static int PROD_WP_PARAM = 0; ///< 货品标准工站标准参数
        public final static int BASE_WP_PARAM = 1; ///< 平台管控工站标准参数
        public final static int MO_WP_PARAM = 2; ///< 工单工站标准参数
    }

    /**
     * Codes 1 to 8 match CrtCcType one for one, and this class adds 0 for unknown. Change both
     * together, or values passed between them will name different charts.
     */
    public static final class CcType
    {
        public final static int UNKNOWN = 0; ///< UNKNOWN

        public final static int MEAN_RANGE_CHART = 1; ///< 平均值-极差图
        public final static int MEAN_STD_CHART = 2; ///< 平均值-标准差图
        public final static int MEDIAN_RANGE_CHART = 3; ///< 中位值-极差图
        public final static int SINGLE_MOV_RANGE_CHART = 4; ///< 单值-移动极差图
        public final static int BAD_RATE_CHART = 5; ///< 不良率(p图)
        public final static int BAD_COUNT_CHART = 6; ///< 不良数(np图)
        public final static int DEFECT_COUNT_CHART = 7; ///< 缺陷数(c图)
        public final static int UNIT_DEFECT_COUNT_CHART = 8; ///< 单位产品缺陷数(u图)
    }

    /**
     * Grades run upward from A = 1 to E = 5, and 0 is unknown.
     */
    public static final class SpcGrade
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int A = 1; ///< A级
        public final static int B = 2; ///< B级
        public final static int C = 3; ///< C级
        public final static int D = 4; ///< D级
        public final static int E = 5; ///< E级
    }

    /**
     * SpcResult, RuleResult and OnlinelocStat share 0 = unknown, 1 = normal, 2 = EXEC. CmtaStat
     * and CcntStat extend the same scale with 3 and 4.
     */
    public static final class SpcResult
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int NORMAL = 1;        ///< 正常
        public final static int EXEC = 2; ///< 异常
    }

    public static final class CmtaStat
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int NORMAL = 1;        ///< 正常
        public final static int EXEC = 2; ///< 异常
        public final static int YES_HAND = 3; ///< 已处理
        public final static int CHECKED = 4; ///< 已确认
    }

    /**
     * COMBINED_DATA is 0, so a zeroed field selects combined data.
     */
    public static final class CmtaSubType
    {
        public final static int COMBINED_DATA = 0; ///< 组合数据
        public final static int MEAN_VALUE = 1; ///< 平均值
        public final static int DIFFERENCE_VALUE = 2; ///< 差值
    }

    public static final class RuleResult
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int NORMAL = 1;        ///< 正常
        public final static int EXEC = 2; ///< 异常
    }

    /**
     * Numbering starts at 1 with no unknown value, so YES_HAND is 2 and CHECKED is 3. CmtaStat and
     * CcntStat use 3 and 4 for those names, and 2 there is EXEC.
     */
    public static final class CexceStat
    {
        public final static int NO_HAND = 1; ///< 待处理
        public final static int YES_HAND = 2; ///< 已处理
        public final static int CHECKED = 3; ///< 已确认
        public final static int ALREADY_OUT = 4; ///< 已离站
    }

    /**
     * UNKNOWN 0, DIR_HAND 1 and EXC_TRIG 2. An unset int reads as UNKNOWN.
     */
    public static final class CexceMethod
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int DIR_HAND = 1; ///< 人工处理
        public final static int EXC_TRIG = 2; ///< 异常触发
    }

    /**
     * PACK_COUNT is 0, so an unset int selects the container count rather than the stock count.
     */
    public static final class SumSpecsType
    {
        public final static int PACK_COUNT = 0; ///< 容器规格数量
        public final static int STOCK_COUNT = 1; ///< 库存规格数量
    }

    /**
     * FIX_LOC 1 and SMART_LOC 2, with no 0.
     */
    public static final class OnlinelocType
    {
        public final static int FIX_LOC = 1; ///< 固定车位线机
        public final static int SMART_LOC = 2; ///< 智能车位线机
    }

    public static final class OnlinelocStat
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int NORMAL = 1;        ///< 正常
        public final static int EXEC = 2; ///< 异常
    }

    public static final class CcntStat
    {
        public final static int UNKNOWN = 0; ///< 未知
        public final static int NORMAL = 1;        ///< 正常
        public final static int EXEC = 2; ///< 异常
        public final static int YES_HAND = 3; ///< 已处理
        public final static int CHECKED = 4; ///< 已确认
    }

    /**
     * TS_STAT_START 1 to TS_STAT_OVER 3 run in order, and TS_STAT_EVEN is placed after them at 4.
     * This class is not declared final.
     */
    public static class TsStat{
        public final static int TS_STAT_START = 1; ///< 计划状态
        public final static int TS_STAT_ING = 2;   ///< 在途状态
        public final static int TS_STAT_OVER = 3;  ///< 完成状态
        public final static int TS_STAT_EVEN = 4;  ///挂起
    }

    /**
     * MONO_LAYER 1 and MYULTI_LAYER 2, with no 0.
     */
    public static final class LayerType// 层别类型
    {
        public final static int MONO_LAYER = 1; //单层
        public final static int MYULTI_LAYER = 2; //多层
    }

    /**
     * COMMON is 0, so an unset int reads as an ordinary product rather than as no type.
     */
    public final static class ProdType
    {
        public final static int COMMON = 0; //    普通
        public final static int HARD_BOARD = 1; //   硬板
        public final static int SOFT_BOARD = 2; //  软板
        public final static int CARRIER_BOARD = 3; //载板
        public final static int CAR = 4; //        车板
        public final static int MEDICAL = 5; //     医疗
        public final static int MILITARY = 6; //   军品
    }

    /**
     * NORMAL 1 to EXTREME_EMPHASIS 3 rise with emphasis, so value >= EMPHASIS matches both
     * emphasised levels.
     */
    public final static class ProdIptDegree
    {
        public final static int NORMAL = 1; //普通产品
        public final static int EMPHASIS = 2; //重点产品
        public final static int EXTREME_EMPHASIS = 3;  //超重点产品
    }

    /**
     * NORMAL is 1, and codes 2 to 18 name one station property each, with no gap.
     */
    public final static class WpProperty
    {
        public final static int NORMAL = 1;
        public final static int OPEN_THE_MATERIAL =  2;  //开料 '
        public final static int INNER_PRE_TREATMENT =  3; //内层前处理 '
        public final static int BROWNING =  4; //        '棕黑化 '
        public final static int PRESTACK =  5; //        '压膜 ' 预叠
        public final static int CHARACTER =  6; //     '文字 ' 曝光（丝印）
        public final static int MOLDING =  7; //         '成型 '
        public final static int PACK  =   8; //   '包装 '
        public final static int AOI  =  9; //        'AOI '
        public final static int DRILL =         10; // '钻孔 '
        public final static int VRS =       11; //     'VRS '
        public final static int ELECTRICAL_MEASUREMENT = 12; // '电测 '
        public final static int PRESS = 13; //'压板 ' 层压
        public final static int INNER_EXPOSURE = 14; //'内层曝光 '
        public final static int OUTER_EXPOSURE = 15; //'外层曝光 ' / 曝光（抗蚀/线路）
        public final static int SOLDER_RESISTANCE = 16; //'绿油 ' / 防焊阻焊(线路)
        public final static int ELECTROPLATING = 17; //   '电镀 ' /
        public final static int SUNK_COPPER = 18; //      '沉铜 ' /
    }

    /**
     * CycleOpport, GkOpport, DrillOpport, FlatOpport, PpOpport, PlateOpport and MfDateOpport all
     * use 0 to 4 in the same order. PcbWpStat matches 1 to 4 but uses 0 for queued instead of
     * undefined.
     */
    public static final class CycleOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class GkOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class DrillOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class MoldType
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int BS_MO = 1; ///< 工单
        public final static int SET = 2; ///< 联
        public final static int PCS = 3; ///< 片
    }

    /**
     * SET and PCS have the same values as in MoldType, but 1 is PNL here and a work order there.
     */
    public static final class BalanceUnit
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int PNL = 1; ///< PNL
        public final static int SET = 2; ///< 联
        public final static int PCS = 3; ///< 片
    }

    /**
     * UNDEFINED 0, LARGE_TO_SMALL 1 and SMALL_TO_LARGE 2. An unset int reads as UNDEFINED.
     */
    public static final class StackType
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int LARGE_TO_SMALL = 1; ///< 大下小上
        public final static int SMALL_TO_LARGE = 2; ///< 小下大上
    }

    public static final class FlatOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class PpOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class PlateOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    public static final class MfDateOpport
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    /**
     * BAN_MIX_MO 1, MIX_PROD 2 and MIX_RECIPE 3, with no 0.
     */
    public static final class MixturePattern
    {
        public final static int BAN_MIX_MO = 1; ///< 禁止混装_Mo
        public final static int MIX_PROD = 2; ///< 混装(按货品)
        public final static int MIX_RECIPE = 3; ///< 混装(按药水配方)
    }

    /**
     * MO 1, LB 2 and COUNT 3 line up position for position with TraceType's MO, LABEL and NUM.
     */
    public static final class WpFlowPattern
    {
        public final static int MO = 1; ///< Mo
        public final static int LB = 2; ///< Lb
        public final static int COUNT = 3; ///< 按数量
    }

    /**
     * UNALLOWED 1, SAME_PRODUCT 2 and FREEDOM 3, with no 0. A test value >= SAME_PRODUCT matches
     * both values other than UNALLOWED.
     */
    public static final class SneakOpport
    {
        public final static int UNALLOWED = 1; ///< 不允许
        public final static int SAME_PRODUCT = 2; ///< 同货品
        public final static int FREEDOM = 3; ////< 自由产品
    }

    /**
     * MO 1, LABEL 2 and NUM 3 match WpFlowPattern's MO 1, LB 2 and COUNT 3. NUM is 2 in
     * CapacityType, so a 2 reads as LABEL here but NUM there.
     */
    public static final class TraceType // 跟踪类型
    {
        public final static int MO = 1; ///< MO
        public final static int LABEL = 2; ///< LABEL
        public final static int NUM = 3; ///< 按数量
    }

    /**
     * NUM is 2 here but 3 in TraceType, so the shared name does not mean a shared value.
     */
    public static final class CapacityType
    {
        public final static int NOT_CONTROL = 0; ///< 不受控制
        public final static int DAY = 1; ///< 按日产能
        public final static int NUM = 2; ///< 按数量
    }

    public static final class FirstCreateWay
    {
        public final static int UNDIFINE = 0; ///< 未定义
        public final static int MO = 1; ///< 按工单
        public final static int PROD = 2; ///< 按货品
    }

    /**
     * UNDIFINE 0, SINGLE 1 and MULTIPLE 2. An unset int reads as UNDIFINE.
     */
    public static final class FirstType
    {
        public final static int UNDIFINE = 0; ///< 未定义
        public final static int SINGLE = 1; ///< 单跟
        public final static int MULTIPLE = 2; ///< 双跟(多跟)
    }

    /**
     * These values are the same as FirstCreateWay, 0 to 2 in the same order.
     */
    public static final class FqcCreateWay
    {
        public final static int UNDIFINE = 0; ///< 未定义
        public final static int MO = 1; ///< 按工单
        public final static int PROD = 2; ///< 按货品
    }

    /**
     * DAY is 3 here, while IpqcGenre.DAY is 2 and CapacityType.DAY is 1, so a stored day code must
     * be read with its own class.
     */
    public static final class OlHz
    {
        public final static int UNDIFINE = 0; ///< 未定义
        public final static int MONTH = 1; ///< 月
        public final static int WEEK = 2; ///< 周
        public final static int DAY = 3; ///< 日
        public final static int CUSTOM = 4; ///< 自定义
    }

    /**
     * Monday is 1 and Sunday 7, and 0 is kept for unset.
     */
    public static final class WeekDay
    {
        public final static int UNDIFINE = 0; ///< 未定义
        public final static int MONDAY = 1; ///< 周一
        public final static int TUESDAY = 2; ///< 周二
        public final static int WEDNESDAY = 3; ///< 周三
        public final static int THURSDAY = 4; ///< 周四
        public final static int FRIDAY = 5; ///< 周五
        public final static int SATURDAY = 6; ///< 周六
        public final static int SUNDAY = 7; ///< 周日
    }

    /**
     * Only two events are listed here, and they take 1 and 2 rather than the 3 and 4 they hold in
     * CycleOpport and the other *Opport classes. Here 0 means no notice, not undefined.
     */
    public static final class NotifyOpport
    {
        public final static int NOT_NOTIFY = 0; ///< 不通知
        public final static int QUIT_MACHINE = 1; ///< 结束作业
        public final static int ROLL_OUT = 2; ///< 离站
    }

    public static final class FirstInspectScope
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int BS_MO = 1; ///< 工单
        public final static int PRODAUCT = 2; ///< 货品
        public final static int SHIFT = 3; ///< 班别
    }

    /**
     * UNDEFINED 0, DYNAMIC 1 and STATIC 2.
     */
    public static final class FirstInspectType
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int DYNAMIC = 1; ///< 动态
        public final static int STATIC = 2; ///< 静态
    }

    /**
     * Values 0 to 2 match FirstInspectScope and IpqcScope. Only FirstInspectScope goes on to SHIFT
     * = 3.
     */
    public static final class FqcType
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int BS_MO = 1; ///< 工单
        public final static int PRODAUCT = 2; ///< 货品
    }

    public static final class IpqcScope
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int BS_MO = 1; ///< 工单
        public final static int PRODAUCT = 2; ///< 货品
    }

    /**
     * HOUR 1, DAY 2 and CUSTOM 3. OlHz puts DAY at 3 and CUSTOM at 4.
     */
    public static final class IpqcGenre
    {
        public final static int UNDEFINED = 0; ///< 未定义
        public final static int HOUR = 1; ///< 按小时
        public final static int DAY = 2; ///< 按天
        public final static int CUSTOM = 3; ////< 自定义
    }

    /**
     * BS_MO is 2 here, while FirstInspectScope, FqcType, IpqcScope and MoldType have BS_MO at 1.
     */
    public static final class YieldDim
    {
        public final static int ORDER = 1; ///< 订单
        public final static int BS_MO = 2; ///< 工单
    }

    /**
     * DEVICE 1, DEVICE_GROUP 2 and PL 3, with no 0.
     */
    public final static class ComponentType
    {
        public final static int DEVICE = 1; ///< 设备
        public final static int DEVICE_GROUP = 2; ///< 设备组
        public final static int PL = 3; ///< 产线
    }

    /**
     * These codes are strings, so compare them with equals, not ==. Their order also differs from
     * the int *Opport classes. Here ROLL_OUT is "2" and LOG_MACHINE "3", while CycleOpport has
     * LOG_MACHINE = 2 and ROLL_OUT = 4. Turning CycleOpport.ROLL_OUT into text gives "4", which
     * means QUIT_MACHINE here.
     */
    public final static class AllowExecAction
    {
        public final static String ROLL_IN = "1"; ///< 进站前
        public final static String ROLL_OUT = "2"; ///< 离站前
        public final static String LOG_MACHINE = "3"; ///< 开始作业前
        public final static String QUIT_MACHINE = "4"; ///< 结束作业前
    }

    public static final class NgItemType // 不良项类型
    {
        /**
         * SCRAP is 0, so an int field left at its default reads as scrap rather than as an
         * ordinary defect.
         */
        public final static int SCRAP = 0; ///< 报废
        public final static int BAD = 1; ///< 不良
    }

    /**
     * NONE is 0, followed by thirteen material kinds from 1 to 13 with no gap.
     */
    public static final class PcbMtrlType
    {
        public final static int NONE = 0; ///< 无
        public final static int PP = 1; ///< PP
        public final static int COPPER_FOIL = 2; ///< 铜箔
        public final static int BOARD = 3; ///< 板料
        public final static int INK = 4; ///< 墨水
        public final static int RESIN = 5; ///< 树脂
        public final static int DRY_FILM = 6; ///< 干膜
        public final static int SPACER_BOARD = 7; ///< 垫板
        public final static int ALUMINUM_SHEET = 8; ///< 铝片
        public final static int CHEMICAL_SOLUTION = 9; ///< 药水
        public final static int COPPER_BALL = 10; ///< 铜球
        public final static int GOLD_POWDER = 11; ///< 金粉
        public final static int COPPER_POWDER = 12; ///< 铜粉
        public final static int GOLD_SALT = 13; ///< 金盐
    }

    /**
     * SHEET 1 and ROLL 2, with no 0.
     */
    public static final class PpUnit
    {
        public final static int SHEET = 1; ///< 张/片
        public final static int ROLL = 2; ///< 卷
    }

    /**
     * Only HOUR 1 and YEAR 2 are defined, so any other unit has no name here.
     */
    public static final class DryExUnit
    {
        public final static int HOUR = 1; ///< 小时
        public final static int YEAR = 2; ///< 年
    }

    /**
     * UC 0 to RM 3, and an unset int reads as UC.
     */
    public static final class PlsMtrlType
    {
        public final static int UC = 0; ///< Uc
        public final static int RS = 1; ///< Rs
        public final static int CM = 2; ///< Cm
        public final static int RM = 3; ///< Rm
    }

    /**
     * GENERAL 0, TWO_COLOR 1 and MULTI_CAVITY 2. PlsMdType has SINGLE_COLOR 1 and DUAL_COLOR 2, so
     * a 1 means two colours here but single colour there.
     */
    public static final class PlsMtType
    {
        public final static int GENERAL = 0; ///< 通用
        public final static int TWO_COLOR = 1; ///< 双色机
        public final static int MULTI_CAVITY = 2; ///< 多穴机
    }

    /**
     * PROD 1, QA 2 and PROJECT 3, with no 0.
     */
    public static final class RpbType
    {
        public final static int PROD = 1; ///< 生产
        public final static int QA = 2; ///< 品管
        public final static int PROJECT = 3; ///< 研发
    }

    /**
     * MANUAL 0, SEMI_AUTOMATIC 1 and FULL_AUTOMATIC 2. AutoLdType gives FULL_AUTOMATIC 1 and
     * SEMI_AUTOMATIC 2, the reverse, so a 1 means semi-automatic here but full automatic there.
     */
    public static final class PlsOm
    {
        public final static int MANUAL = 0; ///< 手动
        public final static int SEMI_AUTOMATIC = 1; ///< 半自动
        public final static int FULL_AUTOMATIC = 2; ///< 全自动
    }

    public static final class PlsMdType
    {
        public final static int SINGLE_COLOR = 1; ///< 单色
        public final static int DUAL_COLOR = 2; ///< 双色
    }

    /**
     * CURRENT 0 and PRODUCT_BATH 1. An unset int reads as CURRENT.
     */
    public static final class LbruleRange
    {
        public final static int CURRENT = 0; ///< 当前
        public final static int PRODUCT_BATH = 1; ///< 同货品同槽
    }

    /**
     * This uses the same 1 to 4 as the other *Opport classes but has no 0, so zero is not a member
     * of this set.
     */
    public static final class CollectOpport
    {
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    /**
     * STR 1, DATE_TIME 2 and NUMBER 3, with no 0.
     */
    public static final class CollectType
    {
        public final static int STR = 1; ///< 字符串
        public final static int DATE_TIME = 2; ///< 日期时间
        public final static int NUMBER = 3; ///< 整数
    }

    /**
     * Stages run 0 to 3 in the order listed, and PREPARE is 0, so a zeroed field reads as just
     * collected.
     */
    public static class ClStat
    {
        public final static int PREPARE = 0; ///< 刚采集数据
        public final static int TSPLING = 1; ///< 已分选
        public final static int INSEPECTING = 2; ///< 质检中
        public final static int INSEPECTED = 3; ///< 已完成
    }

    public static class ClRs
    {
        public final static int UNKNOWN = 0; ///< 未定义
        public final static int PASS = 1; ///< 通过
        public final static int NG = 2; ///< 不通过
    }

    public static class SplItemRs
    {
        public final static int UNKNOWN = 0; ///< 未定义
        public final static int PASS = 1; ///< 通过
        public final static int NG = 2; ///< 不通过
    }

    /**
     * Here 0 means waiting for work, and it is not an undefined value as in the *Opport classes.
     */
    public static class PcbWpStat
    {
        public final static int QUEUE = 0; ///< 待作业
        public final static int ROLL_IN = 1; ///< 进站
        public final static int LOG_MACHINE = 2; ///< 开始作业
        public final static int QUIT_MACHINE = 3; ///< 结束作业
        public final static int ROLL_OUT = 4; ///< 离站
    }

    /**
     * NORMAL 1 and REWORK 2, with no 0.
     */
    public static final class WpOutType
    {
        public final static int NORMAL = 1; ///< 正常出货
        public final static int REWORK = 2; ///< 返工返品
    }

    /**
     * UNKNOWN is 0, followed by four modes from 1 to 4. Modes 2 to 4 all begin with NG_ and differ
     * only in what follows, so a test for one of them misses the other two.
     */
    public static final class AttrMode
    {
        public final static int UNKNOWN = 0;
        public final static int ATTR_RECORD = 1; ///< 仅记录
        public final static int NG_CANT_FLOW = 2; ///< NG不能流转
        public final static int NG_TRIGGER_EXCE = 3; ///< NG触发异常
        public final static int NG_PASS_AND_EXCE = 4; ///< NG流转并异常
    }

    /**
     * The values are compared as text and the match is case sensitive, so "general" does not equal
     * GENERAL.
     */
    public static final class IotGmdataSavaType
    {
        public final static String GENERAL = "GENERAL"; ///< 普通存储方式
        public final static String STANDARD = "STANDARD"; ///< 标准存储方式
    }

    /**
     * 0 is UNKNOW, not the corner noted as the default, so a zeroed field does not mean
     * LOWER_RIGHT.
     */
    public static class DevTrayPsp
    {
        public final static int UNKNOW = 0; ///< 未知
        public final static int LOWER_RIGHT = 1; ///< 右下角(默认)
        public final static int UPPER_RIGHT = 2; ///< 右上角
        public final static int UPPER_LEFT = 3; ///< 左上角
        public final static int LOWER_LEFT = 4; ///< 左下角
    }

    /**
     * 0 is UNKNOW, so a zeroed field does not mean MOVE_TO_Y even though that direction is noted
     * as the default.
     */
    public static class DevTrayFd
    {
        public final static int UNKNOW = 0; ///< 未知
        public final static int MOVE_TO_Y = 1; ///< Y方向(默认)
        public final static int MOVE_TO_X = 2; ///< X方向
    }
	}
