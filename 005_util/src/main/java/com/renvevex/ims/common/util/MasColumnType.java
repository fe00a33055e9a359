/*
 * Groups the number and string codes that the rest of the program stores in, or compares against,
 * status, type and source fields. Each nested static class is the namespace for one field's set of
 * values. There are no methods and no shared mutable state: every member is a static final int or
 * String set from a literal, so the compiler copies the value into each class that reads it, and a
 * changed value takes effect there only after that class is recompiled. The same number means
 * different things in different groups: 1 is MANUAL in WpOutSource, NOT_TRA in TraLbStatus and
 * STORAGE in ContAuditType, so a stored number can only be read together with the group that wrote
 * it. Some groups, such as OutStatus, WpOutStat, ContStat, ContSrcType and MasRcvStat, start at 0,
 * and others start at 1, so 0 is a real code in the first kind and matches no constant in the
 * second.
 */
package com.renvevex.ims.common.util;

/**
 * The outer class holds no fields of its own, only nested classes, which are static so a caller
 * reaches a value as MasColumnType.AuditStat.SUBMITTED without creating any object. Several groups
 * repeat one number set: MasAuditStat, ContChangeAuditStat, ContTraAuditStat and TurnAuditStat
 * each use 1, 2 and 3 for MADE, CHECKED and CLOSED. Others differ under the same name: ING is 0 in
 * AuditStat but 1 in FlowAuditStat. Because each group is a separate class, editing one leaves the
 * others unchanged.
 */
public class MasColumnType {
	// 添加途径
	public static class MasModelSrc {
		//法规包装
		public final static int CONT = 1; 
		//其他
		public final static int OTHER = 2;
	}
	
	//法规包装审核类型
	public static final class ContAuditType {
		//入库
	    public final static int STORAGE = 1; 
	    //报废
	    public final static int SCRAP = 2;   
	}
	//权限法规代码
	public static class AuthorityCode {
		//补打印
		public final static String REPRINT = "reprint";
	}
	//流向单审核状态
	public static class AuditStat {
		//制单中
    	public final static int ING = 0; 
        //已提交
    	public final static int SUBMITTED = 1;   
        //已核准
    	public final static int CHECKED = 2;  
        //已完成
    	public final static int CLOSED = 3; 
    }
	//流向单审核来源
	public static class AuditSrcType {
		//手动添加
    	public final static int MANUAL = 1; 
        //自动生成
    	public final static int AUTOMATIC = 2;       
    }
	//查询表名
	public final static class SelectorCode
	{  
	    /**
	     * Each SelectorCode value equals its constant's name in lower case, so MAS_MO_GRACE holds
	     * "mas_mo_grace", and a stored or logged value leads straight back to its constant.
	     * Strings match by content and case. A value built at run time must therefore be compared
	     * with equals rather than ==, because only literal strings are certain to be the same
	     * interned object.
	     */
	    public final static String MAS_MO_GRACE = "mas_mo_grace";		//职务禁止执行工单（岗位禁止执行的工单）
		public final static String MAS_WP_DRAW_HD = "mas_wp_draw_hd";		//领料单头
		/**
		 * "mas_wp_out" keeps an underscore between wp and out, while MAS_WPOUT_CFM_HD further down
		 * spells "mas_wpout", so code that builds or matches these names has to copy each spelling
		 * exactly.
		 */
		public final static String MAS_WP_OUT = "mas_wp_out";		//工单条码
		public final static String MAS_HEAT_CONFIG = "mas_heat_config";		//炉机配置表
		/**
		 * Differs from MAS_HEAT_CONFIG only by the "_dt" ending, so picking the wrong one of the
		 * two still gives a well-formed name that the compiler cannot catch.
		 */
		public final static String MAS_HEAT_CONFIG_DT = "mas_heat_config_dt";		//炉机做业模板配置明细
		/**
		 * "mas_heat_rack" and MAS_HEAT_UPRACK's "mas_heat_uprack" differ only by the letters "up";
		 * check which one a caller needs before reusing either.
		 */
		public final static String MAS_HEAT_RACK = "mas_heat_rack";		//装载架卸架条码
		/**
		 * MAS_TRA_POS, MAS_TRA_PATH and MAS_TRA_TASK all begin with "mas_tra_", so a test on that
		 * prefix alone accepts all three.
		 */
		public final static String MAS_TRA_POS = "mas_tra_pos";		//加工中心周转库存明细
		public final static String MAS_TRA_PATH = "mas_tra_path";		//周转路线行
		public final static String MAS_TRA_TASK = "mas_tra_task";		//周转任务行
		public final static String MAS_HEAT_UPRACK = "mas_heat_uprack";		//装载架上架条码
		public final static String MAS_WPOUT_CFM_HD = "mas_wpout_cfm_hd";		//条码确认单头
		/**
		 * "mas_mo_job" is the start of MAS_MO_JOB_DT's value as well, so a startsWith test on it
		 * also accepts the line value; compare whole strings to tell them apart.
		 */
		public final static String MAS_MO_JOB = "mas_mo_job";		//生新/外协工单
		public final static String MAS_CONT_TRA = "mas_cont_tra";		//法规包装周转头
		public final static String MAS_CONT_CHANGE = "mas_cont_change";		//法规包装转箱单头
		/**
		 * Four values begin with "mas_rcv": this one, MAS_RCV, MAS_RCV_PDA_LPN and MAS_RCV_BY.
		 * Only MAS_RCV is exactly "mas_rcv", so exact matching separates them where prefix
		 * matching does not.
		 */
		public final static String MAS_RCV_BASE = "mas_rcv_base";		//进仓标识
		public final static String MAS_RCV = "mas_rcv";		//进仓条码
		/**
		 * "mas_disassy" is likewise the opening part of MAS_DISASSY_PROD's value.
		 */
		public final static String MAS_DISASSY = "mas_disassy";		//拆分条码头
		public final static String MAS_DISASSY_PROD = "mas_disassy_prod";		//拆分条码产品行
		public final static String MAS_MO_JOB_DT = "mas_mo_job_dt";		//工单条码行
		public final static String MAS_RP_HD ="mas_rp_hd";     //返修头
		/**
		 * MAS_MTRL_CHANGE_MTRL_BE's value is this whole value followed by "_mtrl_be".
		 */
		public final static String MAS_MTRL_CHANGE = "mas_mtrl_change";		//生产换料头
		public final static String MAS_MTRL_CHANGE_MTRL_BE = "mas_mtrl_change_mtrl_be";		//生产条码换料前物料
		public final static String MAS_RCV_PDA_LPN = "mas_rcv_pda_lpn";		//PDA进仓条码行
		public final static String MAS_RCV_BY = "mas_rcv_by";		//进仓委外条码
		public final static String MAS_MO_BOARD = "mas_mo_board";		//条码装板头
		public final static String MAS_CONT_TYPE ="mas_cont_type";     //包装代码关系table类
		public final static String MAS_CONT_MD = "mas_cont_md";		//包装代码
		/**
		 * The shortest of the nine values that start with "mas_cont", and the only one equal to
		 * that string. The others are the _TRA, _CHANGE, _TYPE, _MD, _FLOW, _AU, _AU_STOCK and
		 * _AU_DT_STOCK values.
		 */
		public final static String MAS_CONT = "mas_cont";		//包装条码
		public final static String MAS_CONT_FLOW = "mas_cont_flow";		//法规包装流向单
		/**
		 * Both _STOCK values put "_stock" last, after "au" or "au_dt", so MAS_CONT_AU's value is a
		 * prefix of both. The two stock values differ only by the "_dt" part.
		 */
		public final static String MAS_CONT_AU_STOCK = "mas_cont_au_stock";		//期初法规包装条码审核头
		public final static String MAS_CONT_AU_DT_STOCK = "mas_cont_au_dt_stock";		//期初法规包装条码审核行
		public final static String MAS_CONT_AU = "mas_cont_au";		//法规包装条码审核头
		/**
		 * Five values share the "mas_heat_" prefix: this one, MAS_HEAT_CONFIG, MAS_HEAT_CONFIG_DT,
		 * MAS_HEAT_RACK and MAS_HEAT_UPRACK.
		 */
		public final static String MAS_HEAT_INFO = "mas_heat_info";		//炉机信息表
		public final static String MAS_MO_LB_LACK = "mas_mo_lb_lack";		//条码缺件表
	}
	
	//图纸类型
	public static final class DrawType {
		//图档
		public final static int PROFILE = 1;
		//工序文件
		public final static int PRO_WP_FILE = 2;
	}
	
	//文件流类型
	public static final class StreamType {
		//获取
		public final static int IS_GET = 1;
		//返回
		public final static int IS_RES = 2;
	}
	
	//工单条码维护------出货类型
	public static final class WpOutType {
		//正常
		public final static int NORMAL = 1;
		//返工
		public final static int REWORK = 2;
	}
	
	//工单条码维护------投料状态
	public static final class OutStatus {
		//未投料
		public final static int NO_MP = 0;
		//投料开始
		public final static int MP_START = 1;
		//投料结束
		public final static int MP_END = 2;
	}
	
	//工单条码维护------条码来源
	public static final class WpOutSource {
		//手动
		public final static int MANUAL = 1;
		//工单
		public final static int MO_JOB = 2;
		//ERP
		public final static int ERP = 3;
		//其他
		public final static int OTHER = 4;
	}
	
	//工单条码维护------条码类型
	public static final class ThirdType {
		//供应商
	    public final static int SUP = 1; 
	    //自定义
	    public final static int CUSTOM = 2;   
	}
	
	//工单条码维护------引入工单状态 
	public static final class OutLbStat {
	    //未投料
	    public final static int NOT_MP = 1; 
	    //已投料 
	    public final static int IS_MP = 2;   
	    //已进仓
	    public final static int IS_RCV = 3; 
	    //已完工
	    public final static int IS_CMP = 4; 
	    //部分进仓
	    public final static int IS_PART_RCV = 5; 
	}
  
	//工单条码维护------工单条码出货标识 
	public static final class WpOutStat {
	    //未出货
	    public final static int NOT_OUT = 0;  
	    //出货已开始
	    public final static int OUT_START = 1; 
	    //出货已完成
	    public final static int OUT_FINISH = 2; 
    }
	
	//工单条码维护------周转类型
	public final static class TraLbStatus {
		//未周转
		public final static int NOT_TRA = 1;  
	    //已出区域
		public final static int ALREADY_OUT = 2;  
	    //已进区域
		public final static int ALREADY_IN = 3;  
	}
	
	//周转条码行------周转类型
	public final static class TraTaskStatus {
		//未周转
		public final static int NOT_TRA = 1;  
	    //周转中
		public final static int TRA_ING = 2;  
	    //已周转
		public final static int ALREADY_TRA = 3;  
	}
	
	//审核状态
	public static final class MasAuditStat {
		//已编制
		public final static int MADE = 1;
		//已检查
		public final static int CHECKED = 2;
		//已关闭
		public final static int CLOSED = 3;
	}
	
	//仓库周转设置------周转工具
	public final static class TraTool {
		//叉车
		public final static int FORKLIFT = 1;  
		//拖车 
		public final static int TRUCK = 2;  
		//叉车和拖车
		public final static int FORKLIFT_AND_TRUCK = 3;  
	}
	
	//仓库周转设置------仓库类型
	public final static class TraPosType {
		//待周转库存
		public final static int WAIT_LOC = 1;  
		//供货库
		public final static int SUP = 2;  
	}
	
	//工单条码维护------条码流程标识 
  	public static final class MasScfmStat {
  	    //未送检
  	    public final static int UNKNOWN = 0; 
  	    //已入库 
  	    public final static int STORAGE = 1;   
  	    //已退货
  	    public final static int REJECTION = 2; 
  	}
  	
  	//装载架------上架状态
	public final static class UprackStat
	{
		//已在同一装载架上架
		public final static int ALREADY_UPRACK = 1;
		//加工完成
	    public final static int PROCESSES_COMP = 2;  
	    //已下架
	    public final static int ALREADY_DOWNRACK = 3;  
	}
	
	//装载架条码------上架状态
	public final static class LbUprackStat
	{
		//已上架
		public final static int ALREADY_UPRACK = 1;
		//已加工
		public final static int ALREADY_PROCESSES = 2;
	}
  	
  	//工单条码------条码处理类型
	public final static class WpOutLbType
	{
		//拆分
		public final static int SPLIT = 0;
		//覆盖
	    public final static int COVER = 1;  
	}
	
	//MES缺件确认------缺件来源单据
	public final static class LackSource {
		//装载架上架
		public final static int HEAT_UPRACK = 1;  
		//报工
		public final static int REPORT_WORK = 2;  
		//工单条码投料
		public final static int WP_OUT_MP = 3;  
		//工单条码进仓
		public final static int WP_OUT_RCV = 4;  
		//成品入库
		public final static int PROD_IN_STORE = 5;  
	}
	
	//MES缺件确认------缺料确认状态
	public final static class LackSureStat {
		//未确认
		public final static int UNCFM = 1;  
		//已确认
		public final static int CFMD = 2;  
		//打回
		public final static int REJECT = 3;  
	}
	
	//法规包装维护------包装类型
	public final static class ContMdType {
		//普通容器
		public final static int GENERAL_CONT = 1;  
		//工作仓
		public final static int WORK_BIN = 2;  
	}

	//法规包装维护------管理类型
	public final static class ContMgType {
		//ID管理
		public final static int ID_MANAGE = 1;  
		//数量管理
		public final static int QTY_MANAGE = 2;  
	}
	
	//法规包装维护------法规包装状态
	public final static class ContStat {
		//正常
		public final static int NORMAL = 0;  
		//报废
		public final static int SCRAP = 1;  
	}
	
	//法规包装维护------法规包装来源
	public final static class ContSrcType {
		//手动
		public final static int MANUAL = 0;  
		//SCAN Incoming Label自动生成
		public final static int INCOMING = 1;  
		//其他
		public final static int OTHER  = 2;  
	}
	
	//法规包装周转头------法规包装周转状态
	public final static class ContTraStat {
		//未周转
		public final static int NOT_START = 1;  
		//部分周转
		public final static int PART_CMP = 2;  
		//已周转 
		public final static int CMP = 3;
	}
	
	//法规包装转箱单头------法规包装转箱状态
	public final static class ContChangeStat {
		//未转箱
		public final static int NOT_START = 1;  
		//部份转箱
		public final static int PART_CMP = 2;  
		//已转箱
		public final static int CMP = 3;  
	}
	
	//法规包装转箱单头------审核状态
	public final static class ContChangeAuditStat {
		//已编制
		public final static int MADE = 1;  
		//已检查
		public final static int CHECKED = 2;  
		//已关闭
		public final static int CLOSED = 3;  
	}
	
	//法规包装转箱单头------转箱类型
	public static final class ContChangeType {
		//新增
		public final static int ADD = 1;
		//报废
		public final static int SCRAP = 2;
	}
	
	//法规包装周转头------审核状态
	public final static class ContTraAuditStat {
		//已编制
		public final static int MADE = 1;  
		//已检查
		public final static int CHECKED = 2;  
		//已关闭
		public final static int CLOSED = 3;  
	}
	
	//法规包装流向单------类型
	public final static class FlowType {
		//流出
		public final static int OUT = 1;  
		//流入
		public final static int IN = 2;  
	}
	
	//法规包装流向单------状态
	public final static class FlowStat {
		//未流动
		public final static int NOT_START = 1;  
		//部份流动
		public final static int PART_COMP = 2;  
		//已流动
		public final static int COMP = 3;  
	}
	
	//法规包装流向单------审核状态
	public final static class FlowAuditStat {
		//已制定
		public final static int ING = 1;  
		//已检查
		public final static int CHECKED = 2;  
		//已关闭 
		public final static int CLOSED = 3;
	}
	
	//法规包装借还单------审核状态
	public static final class TurnAuditStat {
		//已编制
		public final static int MADE = 1;
		//已检查
		public final static int CHECKED = 2;
		//已关闭
		public final static int CLOSED = 3;
	}
	
	//法规包装借还单------状态
	public static final class TurnStat {
		//未开始
		public final static int NOT_START = 1;
		//部分完成
		public final static int PART_COMP = 2;
		//已完成
		public final static int COMP = 3;
	}
	
	//法规包装借还单------类型
	public static final class TurnType {
		//借出
		public final static int LEND = 1;
		//归还
		public final static int RETURN = 2;
	}
	
	//法规包装审核------流向大类
	public final static class ChangeType {
		//一对一
		public final static int ONE_TO_ONE = 1;  
		//多对一
		public final static int MANY_TO_ONE = 2;  
	}
	
	//工单条码维护------车间功能选择 
	public static final class MasMoJobFun {
	    //获取工单条码行
	    public final static int GET_JOB_DT_CODE = 1; 
	    //获取车间功能选择的工单条码数据 
	    public final static int GET_LB_CODE_LIST = 2;   
	    //工单条码下达 
	    public final static int MO_JOB_RELEASE = 3; 
	    //工单条码全部下达
	    public final static int MO_JOB_RELEASE_ALL = 4;
	    //工单条码指定数量下达
	    public final static int JOB_QTY_CHECK = 5;
	    //条码指定数量下达
	    public final static int LB_JOB_QTY_CHECK = 6;
	}
	
	//工单条码维护------车间功能选择 
	public static final class MasMoJobWsFun {
	    //初始化工单头基本数据(带条码参数)
		public final static int INIT_MO_JOB_DATA = 1; 
	    //获取车间功能选择的工单条码数据 
	    public final static int GET_LB_CODE_LIST = 2;   
	    //工单条码指定数量下达
	    public final static int JOB_QTY_CHECK = 3;
	    //条码指定数量下达
	    public final static int LB_JOB_QTY_CHECK = 4;
	}
	
	//工单条码合批------检验标识
	public final static class PassResult {
		//全部合格 
		public final static int ALL_PASS = 1;  
	    //全部不合格 
		public final static int ALL_NOT_PASS = 2;  
	    //录入合格数
		public final static int INPUT_PASS_QTY = 3;  
	}
	//报工------报工类型（PDA句柄用）    
	public static final class ReportWorkType {
	 	// -- 送检报工（格式一：一维码） 
	    public final static int LB_RW = 1; 
	    //-- 工单指定数量报工
	    public final static int JOB_RW = 2;   
	    //-- 装载架报工 
	    public final static int HEAT_RW = 3; 
	    //-- 合并条码送检
	    public final static int ACC_LB_WP_RW = 4; 
	    //-- 装载仓批量报工
	    public final static int HEAT_RW_BATCH_RW = 5; 
	    //-- 整包报工
	    public final static int PACK_RW = 6; 
	    //-- 调拨头报工
	    public final static int TF_WP_RW = 7; 
	    //--合并批次
	    public final static int ACC_WP_RW = 8; 
	    //-- 条码混批报工
	    public final static int ONE_LB_MORE_WP_RW = 9; 
	    //-- 批量送检
	    public final static int BATCH_SD_SCAN = 10;
	    //-- 下线进仓单撤销
	    public final static int MAS_REVOKE = 11;
	    //工单条码出货
	    public static final int WP_OUT = 12; 
	}
	
	//报工-- 源来源类型：1：通用报工；2：成型流程  
  	public static final class SrcWpType {
  	    //普通作业
  	    public final static int COMMON_WP = 1; 
  	 	//成型作业 
  	    public final static int HEAT_WP = 2;   
  	    //直接出货
  	    public final static int OUT_WP = 3; 
  	}
	
	//下线进仓单------接收状态
	public static final class MasRcvStat {
	    //未接收
	    public final static int NOT_RCV = 0; 
	 	//已接收 
	    public final static int RCV_ING = 1;   
	    //已完成
	    public final static int IS_CMP = 2; 
	}
	
	//工单条码------审核状态
	public static final class JobAuditStat {
		//已编制
		public final static int MADE = 1;
		//已检查
		public final static int CHECKED = 2;
	}
	
	//不良项目------判定结果
	public static final class NgItemRs {
		//良品
		public final static int GOOD = 1;
		//不良品
		public final static int BAD = 2;
	}
	
	//条码工艺流程日志表 
  	public static final class QcScfmStat {
  	    //未送检
  	    public final static int UNKNOWN = 0; 
  	    //已入库 
  	    public final static int IN_STORE = 1;   
  	    //已退货
  	    public final static int REFUSE = 2; 
  	    //报废
  	    public final static int SCRAP = 3; 
  	}
  	
  	// -- PDA打印功能
  	public static final class PrintStat {
  		// -- 无需打印
  	    public final static int UN = 1; 
  	    // -- 未打印
	    public final static int NOT_PRINT = 2; 
  	    // -- 已打印
  	    public final static int ALREADY_PRINT = 3;     	    
  	} 
  	
  	// -- 送检结果
  	public static final class SendQcStat {
  	    //-- 无需送检
	    public final static int NOT_NEED_CHECK = 1; 
  	    //-- 未送检  
	    public final static int NOT_CHECK = 2; 
	    //-- 已送检
	    public final static int ALREADY_CHECK = 3;     	    
  	} 
  //条码工艺流程日志表 
  	public static class MasWpRs {
  	    //合格
  	    public final static int QUALIFIED = 1; 
  	    //不合格 
  	    public final static int NOTQUALIFIED = 2;   
  	    //指定投料数
  	    public final static int ASSIGNPULLINNUM = 3; 
  	}
  	
  	//生产换料------物料类型 
  	public static final class MtrlChangeType {
  	    //换前：原物料 
  	    public final static int BEFORE_CHANGE_MTRL = 1;   
  	    //换后：新物料
  	    public final static int AFTER_CHANGE_MTRL = 2; 
  	}
  	
  	//条码流向 表 -- 换料状态1：未换料 2：换料中 3：换料完成
  	public static final class MtrlChangeStat {
  	    //未换料
  	    public final static int NOT_CHANGE = 1; 
  	    //换料中 
  	    public final static int CHANGE_ING = 2;   
  	    //换料完成
  	    public final static int CHANGE_CMP = 3; 
  	}
   
  	/**
  	 * NOT_CHANGE is 0 here but 1 in MtrlChangeStat just above, so the same name stands for
  	 * different numbers. A field holding 1 means AL_CHANGE when read with LpnChangeStat and the
  	 * not-changed state when read with MtrlChangeStat. This group has only two values, with no
  	 * in-progress code between them.
  	 */
  	public static final class LpnChangeStat {
  	    //未转码  
  	    public final static int NOT_CHANGE = 0; 
  	 	// 转完成  
  	    public final static int AL_CHANGE = 1; 
  	}
  	
  	//工单条码维护------报废类型 
  	public static final class ScrapType {
  	    //IW报废
  	    public final static int IW_SCRAP = 1; 
  	    //PW报废
  	    public final static int PW_SCRAP = 2;  
  	    //Met报废
  	    public final static int MET_SCRAP = 3; 
  	} 
  	
  //DN单规则表
	public static class DnRuleCode {
		//进仓单号规则
		public final static String MAS_RCV_CODE = "MAS_RCV_CODE";
	}
	
	//工单条码维护------工单类型 
	public static final class MoJobType {
	    //工单
	    public final static int NORM_JOB = 1; 
	    //返修工单
		public final static int REPAIR_JOB = 3;  
	}
	
	//工单条码维护------工单条码状态 
	public static final class JobDtStat {
	    //未下达
	    public final static int JOB_NO_RELEASE = 1; 
	    //已下达
		public final static int JOB_IS_RELEASE = 2; 
	    //生产中
		public final static int JOB_WORK = 3; 
	    //完工
		public final static int JOB_FINISH = 4;  
	    //强制关闭
		public final static int JOB_CLOSE = 5;  
	} 
	
	//工单条码加工 
	public static final class LbJobStat {
	    //未加工
	    public final static int NOT_PROCESS = 1; 
	    //加工中
		public final static int PROCESSING = 2; 
	    //加工完成
		public final static int PROCESS_END = 3; 
	} 
	
	//分解拆分单------审核状态
	public static final class DisassyAuditStat {
  	    //制单中 
  	    public final static int MADE = 1; 
  	    //已提交 
  	    public final static int CHECKED = 2;   
  	    //完成
  	    public final static int CLOSED = 3; 
  	}
  	
  	//分解拆分单------拆分状态
	public static final class DisassyStat {
		//未拆分
		public final static int NOT = 1;
  	    //拆分中 
  	    public final static int ING = 2; 
  	    //拆分完成 
  	    public final static int COMP = 3;   
  	    //确认完成
  	    public final static int SURE_COMP = 4; 
  	    //送检完成
  	    public final static int SEND_QC_COMP = 5; 
  	}
	
	//返修装载架维护------判定结果
	public static final class RpHdStat
	{
		//等待返修
		public final static int WAIT_REPAIR = 1;  
		//返修完成
		public final static int REPAIR_FINISH = 2;   
	}
	
	//返修条码维护------判定结果
	public static final class RpResult
	{
		//未知
		public final static int UNKNOWN = 0;  
		//进入下一站
		public final static int GOOD = 1;   
		//报废
		public final static int SCRAP = 2; 
	}
	
	//下线------合并状态
	public static final class LbMergeStat {
	    //否 
	    public final static int UN_MERGE = 1; 
		//是
		public final static int IS_MERGE = 2; 
	} 
	
	
	//返修条码维护功能类别
	public static final class MasRpHdFun {
		//获取返修信息
		public final static int GET_RP_INFO = 1; 
    	//返修信息保存校验
    	public final static int RP_INFO_SAVE_CHECK = 2; 
    	//获取返修标签打印数据
    	public final static int RP_GET_PRINT_DATA = 3; 
	}
	//工单条码维护功能类别
	public static final class MasWpOutFun {
		//工单条码下线进仓单
    	public final static int WP_OUT_SEND = 1; 
    	//工单条码投料核销
    	public final static int WP_OUT_CHARGE_OFF = 2; 
    	//工单条码投料批量数量校验
    	public final static int WP_OUT_QTY_CHECK = 3; 
    	//工单条码下法规包装实时箱
    	public final static int CONT_OUT_REAL_CREATE = 4; 
    	//工单条码下法规包装提前箱
    	public final static int CONT_OUT_ADVANCE_CREATE = 5; 
    	//获取工单条码grid查验数据
    	public final static int GET_INSPECT_GRID_DATA = 6; 
    	//查询可下法规包装 提前下或者按时下
    	public final static int GET_CAN_CONT_OUT_INFO = 7; 
    	//投料核销校验
    	public final static int CHARGE_OFF_CHECK = 8; 
    	//批量下法规包装时自动获取每箱数量
    	public final static int GET_OUT_PASS_QTY = 9; 
	}
	//领用归还------状态
	public static final class GetStat {
		//已领用
		public final static int ALREADY = 1;  
		//部分归还
		public final static int PART_RETURN = 2;   
		//归还完成
		public final static int RETURN_COMP = 3; 
	}
}
