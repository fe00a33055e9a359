/*
 * Groups the code values of the feeder-machine module into nested classes: return result types,
 * setup modes, machine states, action types and sources, and Asm message codes. Every value is a
 * String except those in StatType, which are Integer objects.
 */
package com.renvevex.ims.common.service.smt.asmmanage;

/**
 * 上料机管理模块通用常量类
 * 
 */
public class AsmConstants {
	public final static class ReturnResultType{ // 回传结果类型
		public  static final String SUCCESS = "0";//成功
		public  static final String SUCCESS_HAS_ERROR_LOG = "1";//部分成功
		public  static final String FAIL = "2";//失败
	}
	
	/**
	 * SetupMode, ActionType and ActionSource are inner classes, not static ones. Their static
	 * final String fields are compile-time constants, so they are read as
	 * AsmConstants.SetupMode.ONLINE without any instance.
	 */
	public final class SetupMode{ // 换线模式
		public static final String ONLINE = "1"; // 线上换线
		public static final String OFFLINE = "2";  // 线外换线
	}
	
	/**
	 *  状态定义
	 */
	public final static class StatType{
		/**
		 * These are boxed Integer values, so compare them with equals or as int values rather than
		 * with == against other Integer objects.
		 */
		public static final Integer RUN = 1; // 运行
	    public static final Integer WAIT = 2;// 待机
	    public static final Integer STOP = 3; // 停止
	    public static final Integer OTHER = 4; // 其他
	}
	
	public final class ActionType { //操作类型定义
	    public static final String RACK_COMPLETE = "1"; //Packg_LPN上料完成
	    public static final String REFILL_COMPLETE = "2"; // Packg_LPN填充完成
	    public static final String MTRL_FEEDER_UNBIND = "3"; // ON_MC和上料盘接触完成（去绑定）
	    public static final String MTRL_USE_UP = "4"; //ON_MC ISSN用尽
	    /**
	     * Action type codes jump from 4 to 7; no constants are defined for 5 or 6.
	     */
	    public static final String FEEDER_DEV_BIND = "7"; //上料机绑定
	    public static final String FEEDER_DEV_UNBIND = "8"; //上料机去绑定
	}
	
	public final class ActionSource{ //操作类型来源
	    public final static String UNKNOW = "0"; // 未知来源
	    public final static String MANUAL = "1"; // 人工
	    public final static String SCAN = "2"; // 扫描
	    public final static String REMOVE_FEEDER = "8"; // 撤盘操作
	}
	
	public final static class AsmMsgCode{ //消息码定义
		/**
		 * The message codes are public static but not final, so any code can reassign them, and
		 * they cannot be used as switch case labels.
		 */
		public static String SUCCESS = "Asm0000";
		public static String LPN_UNDIFINE = "Asm0001";
		public static String LPN_TYPE_NOT_SUPPORT = "Asm0002";
		public static String LPN_OUT_NOT_RECORD = "Asm0003";
		public static String LPN_MP_STAT_NOT_SUPPORT = "Asm0004";
		public static String PL_NOT_CONTROL = "Asm0005";
		public static String DEV_NOT_CONTROL = "Asm0006";
		public static String LPN_LOCSTAT_NOT_SUPPORT = "Asm0007";
		public static String LPN_MTRL_SPCL_NOT_SUPPORT = "Asm0008";
		public static String LPN_NOT_MP = "Asm0009";
		public static String PL_PHASE_TYPE_NOT_SUPPORT = "Asm0010";
		public static String PL_NOT_INPRODUCE_MO = "Asm0011";
		public static String PL_OVERONE_INPRODUCE_MO = "Asm0012";
		public static String LPN_HAS_RACKED = "Asm0013";
		public static String INVALID_ACTION_TYPE = "Asm0014";
		public static String DEV_STATE_UNDIFINE = "Asm0015";
		public static String NOT_DATA_OPERATION = "Asm0016";
		public static String LPN_MO_UNEXPECT = "Asm0017";
		/**
		 * The two catch-all codes sit apart from the numbered sequence, at 0998 for request
		 * parameter errors and 0999 for unknown errors.
		 */
		public static String REQ_PARAM_ERROR = "Asm0998";		
		public static String UNKNOW_ERROR = "Asm0999";
		
	}
}
