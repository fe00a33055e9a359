package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.util.CoreUtils;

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
	}
