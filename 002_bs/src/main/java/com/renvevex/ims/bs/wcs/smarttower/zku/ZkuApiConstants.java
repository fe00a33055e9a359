/*
 * Holds the string codes used with the smart tower device API, grouped by meaning: operation types
 * sent in OPType, execution states carried in a request's Status, response states returned in a
 * response's Status, and the side material leaves from. Every value is a numeric string, so
 * callers compare with equals and never as numbers.
 */
package com.renvevex.ims.bs.wcs.smarttower.zku;

/**
 * 中科微十指云
 * 常量类
 */
public final class ZkuApiConstants {

	/**
	 * 操作类型
	 */
	public static final class OpType {
		/**
		 * The mock endpoints branch on these codes: "5" returns the configured full storeloc
		 * answer, and only "1", "2", "4" and "6" lead to a posted callback.
		 */
		public static final String PUT_MTRL = "1";//存入物料
		public static final String TAKE_MTRL = "2";//取出物料
		public static final String CLEAN_SINGLE_STORELOC = "3";//清除单个储位
		public static final String CLEAN_ALL_STORELOC = "4";//清空所有储位
		public static final String QUERY_ALL_STORELOC = "5";//查询所有储位状态
		public static final String QUERY_SINGLE_STORELOC = "6";//查询单个储位状态
		public static final String TEST_CONNECT = "7";//系统通用指令-测试连接是否正常
		public static final String SELF_CHECK = "8";//自检，复位料转运位物料
	}

	/**
	 * 执行状态
	 */
	public static final class ExecuteStatus {
		/**
		 * ExecuteStatus and RespStatus reuse the same digits with different meanings, so the field
		 * being read decides which class applies. For example, "1" is success here but a storeloc
		 * record error in RespStatus.
		 */
		public static final String TODO = "0";//待执行
		public static final String SUCCESS = "1";//操作成功
		public static final String DEV_ALARM = "2";//设备报警
		public static final String CANCEL = "3";//待取消
		public static final String CANCEL_FAILED = "4";//取消失败
		public static final String CANCEL_SUCCESS = "5";//取消成功
		public static final String PUT_IN_BUT_HAVE_MTRL = "6";//存入失败-货架已有物料
		public static final String TAKE_OUT_BUT_NO_MTRL = "7";//取出失败-货架无货
	}

	/**
	 * 响应状态
	 */
	public static final class RespStatus {
		/**
		 * "0" is the only code meaning the operation went through; "1" to "15" each report a
		 * distinct refusal or fault.
		 */
		public static final String OK = "0";//操作正常
		public static final String STORELOC_RECORD_ERROR = "1";//储位记录错误
		public static final String DEV_ALARM = "2";//设备报警
		public static final String ERROR_INSTRUCTION = "3";//错误指令
		public static final String LAYER_MACHINE_RUNNING = "4";//层机正在运行
		public static final String LAYER_NO_ERROR = "5";//层号错误
		public static final String POSITION_NO_ERROR = "6";//位置号错误
		public static final String OPT_TYPE_ERROR = "7";//操作类型错误(系统通用指令)
		public static final String PUT_IN_ERROR = "8";//存入错误
		public static final String TAKE_OUT_ERROR = "9";//取出错误
		public static final String SEND_CLEAN_OVER_ONE_ERROR = "10";//发送的清除个数超过1个
		public static final String SEND_ASK_OVER_ONE_ERROR = "11";//发送的查询个数超过1个
		public static final String SEND_PUT_RUNNING_ERROR = "12";//发送的存入指令但层机正在运行或发送不合法
		public static final String SEND_CLEAN_RUNNING_ERROR = "13";//发送的清除指令但层机正在运行或发送不合法
		public static final String MANUAL_MODEL = "14";//手工模式
		public static final String ID_OR_SIGN_ERROR = "15";//ID或签名错误 (系统通用指令)
	}

	/**
	 * 出料方向
	 */
	public static final class OutSide {
		/**
		 * The request DTO writes these codes into OutSide, mapping swh_opt_side 1 to FRONT and 2
		 * to BACK.
		 */
		public static final String FRONT = "0";//前出
		public static final String BACK = "1";//后出
	}

}
