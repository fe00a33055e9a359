package com.renvevex.ims.mas.util;

import com.renvevex.ims.fa.core.pda.util.PdaConstants;

/**
 * mas pda生成或返回的数据key值
 */
public class MasPdaStepConstants extends PdaConstants{
    
    /** 选择组织编码 */
    public static final String SELECT_ORG_CODE="select_org_code";
    
    
    /**
     * 盘点
     */
    public static final class ContStockId{
        /** 扫描库位 */
        public static final String SCAN_STORELOC="scan_storeloc";
        /** 扫描审核页面按钮 */
        public static final String SCAN_AUDIT="scan_audit";
        /** 扫描盘点列表 */
        public static final String SCAN_STORE_DTS="scan_store_dts";
        /** 扫描单号 */
        public static final String SCAN_AUDIT_NUM="scan_audit_num";
        /** 进入盘点明细 */
        public static final String SCAN_GO_DTS="scan_go_dts";       
        /** 盘点列表跳过填写 */
        public static final String SCAN_STORE_DTS_SKIP="scan_store_dts_skip";
        /** 容器码输入提交、重置、查询 */
        public static final String SCAN_CONT="scan_cont";
        /** 查询容器码所在库位 */
        public static final String SCAN_CONT_STORELOC="scan_cont_storeloc";
        /** 扫描单号明细 */
        public static final String SCAN_AUDIT_NUM_DTS="scan_audit_num_dts";
    }
    /**
     * 借出
     */
    public static final class DrawGet{
        /** 选择领用人 */
        public static final String SELECT_GET_BY="select_get_by"; 
        /** 扫描领料编码 */
        public static final String SCAN_DRAW_CODE="scan_draw_code";         
        /** 填写领用数量 */
        public static final String INPUT_GET_QTY="input_get_qty";
    }
    /**
     * 归还
     */
    public static final class DrawRes{
        /** 选择归还人 */
        public static final String SELECT_RES_BY="select_res_by";       
        /** 扫描领用单号 */
        public static final String SCAN_DRAW_CODE="scan_draw_code";
        /** 选择领用单明细 */
        public static final String SELECT_GET_INFO="select_get_info";
        /** 填写归还数量 */
        public static final String INPUT_RES_QTY="input_res_qty";       
        /** 填写差异原因 */
        public static final String INPUT_DIFF_REASON="input_diff_reason";       
    }
    /**
     * 工单领料查询
     */
    public static final class DrawCheck{
        /** 选择工单编码 */
        public static final String SELECT_MO_CODE="select_mo_code";
        /** 选择领料编码  */
        public static final String SCAN_DRAW_CODE="scan_draw_code";
        /** 选择工序任务编码 */
        public static final String SELECT_WP_CODE="select_wp_code";
    } 
    /**
     * 热处理上架
     */
    public static final class HeatUprack{
        /** 选择配置码 */
        public static final String SELECT_HEAT_CONFIG_CODE="select_heat_config_code";
        /** 选择企业资源编码 */
        public static final String SELECT_WP_CODE="select_wp_code";
        /** 扫描热处理货架编码 */
        public static final String SCAN_HEAT_RACK_CODE="scan_heat_rack_code";
        /** 扫描物料编码 */
        public static final String SCAN_LB_CODE="scan_lb_code";
        /** 添加LB编码到批次 */
        public static final String TO_LB_GRP_BAT_UPRACK="to_lb_grp_bat_uprack";
        /** 取消添加LB编码到批次 */
        public static final String CANCLE_LB_GRP_BAT_UPRACK="cancle_lb_grp_bat_uprack";
        /** 输入上架数量 */
        public static final String INPUT_QTY="input_qty";
        /** 输入差异 */
        public static final String INPUT_DIFF="input_diff";
        /** 上架按钮 */
        public static final String UP_TACK="up_rack";
    }
    /**
     * 热处理上架按钮
     */
    public static final class HeatUprackBtn{
        /** 扫描热处理货架编码 */
        public static final String SCAN_NEW_HEAT_RACK_CODE="scan_new_heat_rack_code";
        /** 上架按钮点击 */
        public static final String UP_RACK_CLIK="up_rack_clik";
        /** 重新扫描物料码 */
        public static final String AL_SCAN_LB="al_scan_lb";
    }
    /**
     * 热处理下架
     */
    public static final class HeatDownrack{
        /** 扫描组织 */
        public static final String SCAN_ORG="scan_org";        
        /** 扫描物料编码 */
        public static final String SCAN_LB="scan_lb";
    }
    /**
     * 企业资源物料下架
     */
    public static final class WpOutMp{
        /** 选择企业资源码编码   */
        public static final String SELECT_WP_OUT_CODE="select_wp_out_code";
        /** 扫描物料编码 */
        public static final String SCAN_LB_CODE="scan_lb_code";
       
    }
    /**
     * 企业资源无码物料下架
     */
    public static final class NoCodeWpOutMp{
        /** 选择企业资源码编码  或 回车  */
        public static final String SELECT_MO_WP_CODE="select_mo_wp_code";
        /** 扫描物料编码 或回车 */
        public static final String SCAN_LB_CODE="scan_lb_code";
        /** 企业资源下架确认 */
        public static final String OUT_SUBMIT="out_submit";
       
    }
    /**
     *  剩料归还
     *  */
    public static final class WpOutReturn{
        /** 选择归还组织 */
        public static final String SELECT_ORG_CODE="select_org_code"; 
        /** 扫描料码归还 */
        public static final String SCAN_LB_CODE="scan_lb_code";        
        /** 自定义填写归还数量 */
        public static final String INPUT_MAT_RETURN_QTY="input_return_qty";        
    }
    /**
     * 物料码领用
     */
    public static final class WpOutReceive{
        /** 选择领用指令  */
        public static final String SELECT_WP_OUT_CODE="select_mo_wp_code";
        /** 带出领用信息 */
        public static final String GET_OUT_LB_INFO="get_out_lb_info";
        /** 输入炉批号  */
        public static final String INPUT_HEAT_CODE="input_heat_code";
        /** 扫描单据码 */
        public static final String SCAN_LB_CODE="scan_lb_code";
        /** 转去流转物料码下架 */
        public static final String WP_OUT_SEND="wp_out_send";        
    }
    /**
     * 物料码快拣运输出
     */
    public static final class TraOut{
        /** 拣选单组中选择分配任务码  */
        public static final String SELECT_TRA_TASK_CODE="select_tra_task_code";
        /** 扫描物料码  */
        public static final String SCAN_LB_CODE="scan_lb_code";
    }
    /**
     * 物料码快拣运输出按钮
     */
    public static final class TraOutBtn{
        /** 拣选单组中分配任务码 */
        public static final String SELECT_TRA_TASK_CODE="select_tra_task_code";        
    }
    /**
     * 物料码快拣进货
     */
    public static final class TraIn{
        /** 拣选单组中选择任务码  */
        public static final String SELECT_TRA_TASK_CODE="select_tra_task_code";
        /** 扫描物料码  */
        public static final String SCAN_LB_CODE="scan_lb_code";
    }
    /**
     * 物料码快拣进货按钮
     */
    public static final class TraInBtn{
        /** 拣选单组中选择任务码  */
        public static final String SELECT_TRA_TASK_CODE="select_tra_task_code";
    }
    /**
     * 无码无单运输
     */
    public static final class NotIdContTraNoDoc{
        /** 选择收货库位  */
        public static final String SELECT_STORE_CODE="select_store_code";
        /** 扫描任意物料码  */
        public static final String SCAN_CODE="scan_code";
        /** 输入数量  */
        public static final String INPUT_QTY="input_qty";
        /** 绑定货位  */
        public static final String TO_BIND_STORELOC="to_bind_storeloc";
        /** 确认解绑货位  */
        public static final String BIND_TO_STORELOC="bind_to_storeloc";
        /** 获取页面物料明细数据  */
        public static final String SELECT_STOCK_MTRL_TABLE="select_stock_mtrl_table";
        
    }
    /**
     * 无码无单运输
     */
    public static final class NotIdContTraNoDocBtn{
        /** 选择收货库位  */
        public static final String SELECT_STORE="select_store";
       
        /** 扫描最后一个扫描物料码  */
        public static final String SCAN_CODE_LAST="scan_code_last";
        
    }
    /**
     * 有码无单运输
     */
    public static final class IdContTraNoDoc{
        /** 选择收货库位  */
        public static final String SELECT_STORE_CODE="select_store_code";
       
        /** 绑定货位  */
        public static final String TO_BIND_STORELOC="to_bind_storeloc";
        /** 解绑定货位  */
        public static final String BIND_TO_STORELOC="bind_to_storeloc";        
        /** 扫描容器码  */
        public static final String SCAN_CONT_CODE="scan_cont_code";
        
    }
    /**
     * 有码有单运输
     */
    public static final class IdContTra{
        /** 选择收货库位  */
        public static final String SELECT_STORE_CODE="select_store_code";
        /** 获取页面容器明细数据  */
        public static final String SELECT_CONT_DT_TABLE="select_cont_dt_table";
        
        /** 绑定货位  */
        public static final String TO_BIND_STORELOC="to_bind_storeloc";
        /** 跳过绑定货位  */
        public static final String CANCLE_BIND_STORELOC="cancle_bind_storeloc";
        /** 解绑定货位  */
        public static final String BIND_TO_STORELOC="bind_to_storeloc";
        
        /** 扫描容器码  */
        public static final String SCAN_CONT_CODE="scan_cont_code";
        
    }
    /**
     * 无码有单运输
     */
    public static final class NotIdContTra{
        /** 选择收货库位  */
        public static final String SELECT_STORE_CODE="select_store_code";
        /** 获取页面容器明细数据  */
        public static final String SELECT_CONT_DT_TABLE="select_cont_dt_table";
        
        /** 绑定货位  */
        public static final String TO_BIND_STORELOC="to_bind_storeloc";
        /** 跳过绑定货位  */
        public static final String CANCLE_BIND_STORELOC="cancle_bind_storeloc";
        /** 解绑定货位  */
        public static final String BIND_TO_STORELOC="bind_to_storeloc";
        
        /** 扫描任意物料码  */
        public static final String SCAN_CODE="scan_code";
        /** 输入数量  */
        public static final String INPUT_QTY="input_qty";
        /** 扫描最后一个扫描物料码  */
        public static final String SCAN_CODE_LAST="scan_code_last";
        /** 获取页面物料明细数据  */
        public static final String SELECT_STOCK_MTRL_TABLE="select_stock_mtrl_table";
        
    }
    /**
     * 无码有单运输
     */
    public static final class NotIdContTraBtn{
        /** 选择收货库位  */
        public static final String SELECT_STORE="select_store";
       
        /** 扫描最后一个扫描物料码  */
        public static final String SCAN_CODE_LAST="scan_code_last";
        
    }
    /**
     * 物料码等容器更改 无码无单更改
     */
    public static final class ContChangeByLpn{
        /** 选择目标货位  */
        public static final String SELECT_STORE_CODE="select_store_code";
        /** 获取页面容器明细数据  */
        public static final String SELECT_CONT_DT_TABLE="select_cont_dt_table";
        /** 扫描物料码 */
        public static final String SCAN_LPN="scan_lpn";
    }
    /**
     * 物料码等容器更改 有码无单更改
     */
    public static final class ContChangeByMtrl{
        /** 选择目标货位  */
        public static final String SELECT_STORE_CODE="select_store_code";
        /** 获取页面容器明细数据  */
        public static final String SELECT_CONT_DT_TABLE="select_cont_dt_table";
        
        /** 绑定货位  */
        public static final String TO_BIND_STORELOC="to_bind_storeloc";
        /** 跳过绑定货位  */
        public static final String CANCLE_BIND_STORELOC="cancle_bind_storeloc";
        /** 解绑定货位  */
        public static final String BIND_TO_STORELOC="bind_to_storeloc";
        
        /** 扫描任意物料码  */
        public static final String SCAN_CODE="scan_code";
        /** 扫描容器码 */
        public static final String SCAN_CONT_CODE="scan_cont_code";
        /** 输入物料数量  */
        public static final String INPUT_QTY="input_qty";
        /** 扫描最后一个扫描物料码  */
        public static final String SCAN_CODE_LAST="scan_code_last";
        /** 获取页面物料明细数据  */
        public static final String SELECT_STOCK_MTRL_TABLE="select_stock_mtrl_table";
        
    }
    
    /**
     * 容器流转回退
     */
    public static final class ContFlowBackOut{
        /** 选择单据  */
        public static final String SELECT_BILL="select_bill";
        /** 获取页面容器明细数据  */
        public static final String SELECT_CONT_FLOW_MD_TABLE="select_cont_flow_md_table";
       
        /** 扫描任意物料码  */
        public static final String SCAN_CODE="scan_code";
        /** 扫描容器码  */
        public static final String SCAN_CONT_CODE="scan_cont_code";
        /** 输入流转回退数量  */
        public static final String INPUT_FLOW_QTY="input_flow_qty";
        /** 获取页面容器库存数据  */
        public static final String SELECT_CONT_STOCK_TABLE="select_cont_stock_table";
        /** 扫描目的库位  */
        public static final String SCAN_STORELOC_CODE="scan_storeloc_code";
        /** 扫描回退容器码  */
        public static final String SCAN_CONT_MD_CODE="scan_cont_md_code";
        /** 选中绑定货位  */
        public static final String CHECKED_BIND_STORELOC="checked_bind_storeloc";
        /** 取消选中绑定货位 */
        public static final String UNCHECK_BIND_STORELOC="uncheck_bind_storeloc";
    }
    /**
     * 容器盘点
     */
    public static final class ContainerCheck{
        /** 显示库存容器明细 */
        public static final String SHOW_LPN_DT="show_lpn_dt";
        /** 扫描物料码 */
        public static final String SCAN_LPN="scan_lpn";
        /** 容器码列表 */
        public static final String CONT_LIST="cont_list";
        /** 扫描库位 */
        public static final String SCAN_LOC="scan_loc";
        /** 重新回库 */
        public static final String LPN_RE="lpn_re";
        /** 输入容器码盘点数量 */
        public static final String SCAN_QTY="scan_qty";
       
    }
    /**
     * 容器码等物料逆操作 没码没单逆操作
     */
    public static final class ContTurnReturnByLpn{
        /** 获取页面容器明细数据  */
        public static final String SELECT_CONT_DT_TABLE="select_cont_dt_table";
        
        /** 绑定货位  */
        public static final String TO_BIND_STORELOC="to_bind_storeloc";
        /** 不绑定货位  */
        public static final String CANCLE_BIND_STORELOC="cancle_bind_storeloc";
        /** 解绑定货位  */
        public static final String BIND_TO_STORELOC="bind_to_storeloc";
                
    }
    /**
     * 容器码等物料逆操作 按物料逆操作
     */
    public static final class ContTurnReturnByMtrl{
        /** 获取页面容器明细数据  */
        public static final String SELECT_CONT_DT_TABLE="select_cont_dt_table";
        
        /** 绑定货位  */
        public static final String TO_BIND_STORELOC="to_bind_storeloc";
        /** 跳过绑定货位  */
        public static final String CANCLE_BIND_STORELOC="cancle_bind_storeloc";
        /** 绑定货位  */
        public static final String BIND_STORELOC="bind_storeloc";
        
        /** 扫描目的地容器码  */
        public static final String SCAN_CONT_CODE="scan_cont_code";
        /** 输入物料数量  */
        public static final String INPUT_QTY="input_qty";
    }
    /**
     * mo扫码下架
     */
    public static final class MoSin{
        /** 选择工单编码 */
        public static final String SELECT_MO_CODE="select_mo_code";
        /** 扫描托盘码  */
        public static final String SCAN_PALLET="scan_pallet";
        /** 扫描lot码 */
        public static final String SCAN_LB_CODE="scan_lb_code";
        /** 输入欠料 */
        public static final String INPUT_LACK="input_lack";        
        /**  提交lot码 */
        public static final String LB_SUBMIT="lb_submit";
        
    } 
    /**
     * 物料按条码取出
     */
    public static final class MpByLpn{
        /** 选择工单或者领料单*/
        public static final String SELECT_MO="select_mo";
        /** 选择领料明细单 */
        public static final String SELECT_BILL="select_bill";
        /** 显示工单明细 */
        public static final String SHOW_MO_GRP_MO_DT_TABLE="show_mo_grp_mo_dt_table";
        
        /** 扫描物料码或盲扫 */
        public static final String SCAN_LPN_BLIND="scan_lpn_blind";
        
        /** 显示物料明细  */
        public static final String SELECT_MTRL_TABLE="select_mtrl_table";
        /** 显示推荐*/
        public static final String SHOW_RECOMMEND_TABLE="show_recommend_table";
        /** 灯控确定*/
        public static final String SELECT_MN_OUT_WAY="select_mn_out_way";
        /** 扫描料梯码*/
        public static final String SCAN_TOWER_CODE="scan_tower_code";
        /** 扫描理货货架*/
        public static final String SCAN_LIGHT_SHELF_CODE="scan_light_shelf_code";
        /** 扫描理货桌*/
        public static final String SCAN_PICKDESK_CODE="scan_pickdesk_code";       
        /** 选择点灯颜色*/
        public static final String SELECT_LIGHT_COLOUR="select_light_colour";
        /** 全部亮灯 */
        public static final String LIGHT_ON_ALL="light_on_all";
        /** 全部熄灯 */
        public static final String LIGHT_OFF_ALL="light_off_all";
        /** 确定外部料码*/
        public static final String SCAN_EXT_LPN="scan_ext_lpn";
        /** 扫描物料码*/
        public static final String SCAN_LPN="scan_lpn";
        /** 选择lpn*/
        public static final String SELECT_LPN_ID="select_lpn_id";
        /** 确定全部出货*/
        public static final String SCAN_SELECT_OUT_QTY="scan_select_out_qty";
        /** 确认拆码*/
        public static final String SCAN_SPLIT_OUT_QTY="scan_split_out_qty";
        /** 拣码途径*/
        public static final String SELECT_LPN_MP_OUT_WAY="select_lpn_mp_out_way";
        /** 选择意外扫描的lpn*/
        public static final String SCAN_NEW_LPN="scan_new_lpn";
        /** 选择料码库存明细*/
        public static final String SELECT_LPN_STOCK_TABLE="select_lpn_stock_table";
    }
    /**
     * 物料按物料取出
     */
    public static final class MpByMtrl{      
        /** 扫描工位或物料*/
        public static final String SCAN_CODE="scan_code";        
    }
    /**
     * 物料上架
     */
    public final class MasRcv{
        /** 扫描物料码 */
        public static final String SCAN_LPN="scan_lpn";
        /** 扫描商品码 */
        public static final String SCAN_CODE="scan_code";
        /** 选择采购单*/
        public static final String SELECT_BILL="select_bill";
        /** 显示采购明细  */
        public static final String SELECT_MTRL_TABLE="select_mtrl_table";
        /** 显示库位  */
        public static final String SHOW_RECOMMEND_TABLE="show_recommend_table";
        /** 选择料码库存明细  */
        public static final String SELECT_LPN_STOCK_TABLE="select_lpn_stock_table";
    }
    
    /**
     * 物料领料
     */
    public final class RcvOutByLpn{
        /** 选择工单或者领料单*/
        public static final String SELECT_MO="select_mo";
        /** 选择领料明细单 */
        public static final String SELECT_BILL="select_bill";
        /** 显示工单明细 */
        public static final String SHOW_MO_GRP_MO_DT_TABLE="show_mo_grp_mo_dt_table";
        
        /** 扫描物料码或盲扫 */
        public static final String SCAN_LPN_BLIND="scan_lpn_blind";
        		        
        /** 显示物料明细  */
        public static final String SELECT_MTRL_TABLE="select_mtrl_table";
        /** 显示推荐*/
        public static final String SHOW_RECOMMEND_TABLE="show_recommend_table";
        /** 灯控确定*/
        public static final String SELECT_MN_OUT_WAY="select_mn_out_way";
        /** 扫描料梯码*/
        public static final String SCAN_TOWER_CODE="scan_tower_code";
        /** 扫描理货货架*/
        public static final String SCAN_LIGHT_SHELF_CODE="scan_light_shelf_code";
        /** 扫描理货桌*/
        public static final String SCAN_PICKDESK_CODE="scan_pickdesk_code";       
        /** 选择点灯颜色*/
        public static final String SELECT_LIGHT_COLOUR="select_light_colour";
        /** 全部亮灯 */
        public static final String LIGHT_ON_ALL="light_on_all";
        /** 全部熄灯 */
        public static final String LIGHT_OFF_ALL="light_off_all";
        /** 确定外部料码*/
        public static final String SCAN_EXT_LPN="scan_ext_lpn";
        /** 扫描物料码*/
        public static final String SCAN_LPN="scan_lpn";
        /** 选择lpn*/
        public static final String SELECT_LPN_ID="select_lpn_id";
        /** 确定全部出货*/
        public static final String SCAN_SELECT_OUT_QTY="scan_select_out_qty";
        /** 确认拆码*/
        public static final String SCAN_SPLIT_OUT_QTY="scan_split_out_qty";
        /** 拣码途径*/
        public static final String SELECT_LPN_MP_OUT_WAY="select_lpn_mp_out_way";
        /** 选择意外扫描的lpn*/
        public static final String SCAN_NEW_LPN="scan_new_lpn";
        /** 选择料码库存明细*/
        public static final String SELECT_LPN_STOCK_TABLE="select_lpn_stock_table";
    }
    /**
     * 物料按物料取出
     */
    public final class RcvOutByMtrl{      
        /** 扫描工位或物料*/
        public static final String SCAN_CODE="scan_code";        
    }
    /**
     * 物料采购单生成入库流转单
     */
    public static final class MasRcvConfirm{
         /** 输入采购单  */
        public static final String SELECT_RCV_CODE="select_rcv_code";
        /** 收货列表 */
        public static final String RCV_LIST="rcv_list";
    }
    /**
     * 料码借出功能
     */
    public static final class LpnBorrow{
        /** 选择借出仓库*/
        public static final String SELECT_ORG_CODE="select_org_code";
        /** 扫描箱码 */
        public static final String SCAN_LPN="scan_lpn";
        /** 借出单号 */
        public static final String INPUT_MAIN="input_main";
        /** 料码借出数量 */
        public static final String INPUT_INY_QTY="input_inventory_qty";
        /** 关联原始箱码 */
        public static final String SCAN_SN="scan_sn";
        /** 新箱码扫描 */
        public static final String SCAN_NEW_LPN="scan_new_lpn";       
    }
    /**
     * 料码借出-物料借出
     */
    public static final class MtrlBorrow{
        /** 来源单据*/
        public static final String INPUT_SRC_MO="input_src_mo";
        /** 扫描物料 */
        public static final String INPUT_MTRL="input_mtrl";
        /** 借出列表*/
        public static final String MTRL_LIST="mtrl_list";  
        /**借出单号*/
        public static final String INPUT_MAIN="input_main";
        /**借出数量*/
        public static final String INPUT_QTY="input_qty";
        
    }
    /**
     * 上料按箱码
     */
    public static final class UpperFeedByLpn{
        /** 选择组织*/
        public static final String SELECT_ORG_CODE="select_org_code";
        /** 扫描工单或任务*/
        public static final String SCAN_WP_CODE="scan_wp_code";
        /** 扫描设备*/
        public static final String SCAN_DEV_CODE="scan_dev_code";
        /** 扫描人员扫描*/
        public static final String SCAN_WU_CODE="scan_wu_code";      
        /** 扫描箱码 */
        public static final String SCAN_LPN="scan_lpn";
        /** 确定本次上料领料单号 */
        public static final String INPUT_MAIN="input_main";
        /** 上料数量 */
        public static final String INPUT_INY_QTY="input_inventory_qty";
        /**显示上料单号本次需要上料的物料信息 **/
        public static final String UPPER_FEED_DETAIL="upper_feed_detail";
       
    }
    /**
     * 上料按物料
     */
    public static final class UpperFeedByMtrl{
        /** 选择组织*/
        public static final String SELECT_ORG_CODE="select_org_code";
        /** 扫描工单或任务*/
        public static final String SCAN_WP_CODE="scan_wp_code";
        /** 扫描设备*/
        public static final String SCAN_DEV_CODE="scan_dev_code";
        /** 扫描人员扫描*/
        public static final String SCAN_WU_CODE="scan_wu_code";
        
        /** 扫描物料码 */
        public static final String SCAN_MTRL_CODE="scan_mtrl_CODE";
        /** 上料数量 **/
        public static final String INPUT_INY_QTY="input_inventory_qty";
        /**显示上料单号本次需要上料的物料信息 **/        
        public static final String UPPER_FEED_DETAIL="upper_feed_detail";

        /**等待上架的物料信息列表**/
        public static final String WAIT_FEED_LIST="wait_feed_list";
        /** 修改本次上料列表 */
        public static final String INPUT_MAIN="input_main";
        /**修改上料数量**/
        public static final String INPUT_LD_QTY="input_ld_qty";
    }
    /**
     * 按箱码拆件
     */
    public static final class DisassyByLpn{   
        /** 选择拆件单  */
        public static final String SELECT_DISASSY_CODE="select_disassy_code";
        
        /** 扫描箱码*/
        public static final String SCAN_LPN="scan_lpn";        
    }
    
    /**
     * 按箱码拆件按钮
     */
    public static final class DisassyByLpnBtn{   
        /** 选择拆件单  */
        public static final String SELECT_DISASSY_CODE="select_disassy_code";
        
        /** 提交*/
        public static final String SUBMIT_CLICK="submit_click";    
        /**重新扫描物料码 **/
        public static final String AL_SCAN_LPN="al_scan_lpn";
    }
    /**
     * 物料拆件
     */
    public static final class DisassyByMtrl{   
        /** 选择拆件单  */
        public static final String SELECT_DISASSY_CODE="select_disassy_code";
        
        /** 扫描货位*/
        public static final String SCAN_STORELOC="scan_storeloc_code";
        
        /** 扫描产品码*/
        public static final String SCAN_PROD_CODE="scan_prod_code";
        /** 扫描lotno */
        public static final String SCAN_LOTNO="scan_lotno";
        /** 拆件数量 */
        public static final String INPUT_DISASSY_QTY="input_disassy_qty";
    }
    /**
     * 物料拆件按钮
     */
    public static final class DisassyByMtrlBtn{   
        /** 选择拆件单  */
        public static final String SELECT_DISASSY_CODE="select_disassy_code";
        
        /** 提交*/
        public static final String SUBMIT_CLICK="submit_click";        
        /** 重新扫描物料码 */
        public static final String AL_SCAN_PROD="al_scan_prod";
    }
   
     /*
      *************************************
      *            物料属性变更            *             
      ************************************* 
      */   
    /**
     * 物料属性变更 按箱码
     */
    public static final class MasMtrlChangeByLpn{
        /** 选择变更单  */
        public static final String SELECT_CHANGE_CODE="select_change_code";
       
        /** 获取页面物料明细数据  */
        public static final String  MTRL_LIST="mtrl_list";
        /** 扫描箱码 */
        public static final String SCAN_LPN="scan_lpn";
        
    }
    
    /**
     * 物料属性变更 按物料
     */
    public static final class MasMtrlChangeByMtrl{
        /** 选择物料属性  */
        public static final String SELECT_CHANGE_CODE="select_change_code";
       
        /** 获取页面物料明细数据  */
        public static final String  MTRL_LIST="mtrl_list";
        /** 扫描货位 */
        public static final String SCAN_STORELOC="scan_storeloc";
        /** 扫描物料 */
        public static final String SCAN_MTRL="scan_mtrl";
        /** 扫描批次号 */
        public static final String SCAN_LOTNO="scan_lotno";
        /** 更改数量 */
        public static final String INPUT_QTY="input_qty";
    }

    
}
