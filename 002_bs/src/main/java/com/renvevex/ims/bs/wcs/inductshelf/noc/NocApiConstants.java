/*
 * Holds the path suffixes of the NOC shelf interface and its response status flags and codes,
 * which the mock controller mounts and the callback controller uses for its route.
 */
package com.renvevex.ims.bs.wcs.inductshelf.noc;

/**
 * NOC接口静态变量计量
 *
 */
public class NocApiConstants {

	public static final String UP_URL= "/up";
	public static final String DOWN_URL = "/down";
	/**
	 * Built from DOWN_URL, so it resolves to "/down/update", and changing DOWN_URL moves the
	 * callback path too.
	 */
	public static final String DOWN_CALLBACK_URL = DOWN_URL + "/update";
	public static final String DOWN_SINGLE_URL = "/downsingle";
	public static final String CANCEL_DOWN_URL = "/CancelDown";
	public static final String ALARM_URL = "/SetAlarm";
	public static final String CANCEL_ALARM_URL = "/CancelAlarm";
	public static final String ADDRESS_URL = "/address";
	public static final String CMD_NODES_URL = "/CmdNodes";

	public static final class RespStatus {
		/** 接口状态-成功 */
		public static final boolean SUCCESS = true;
		/**
		 * Derived from SUCCESS, so the two flags always stay opposite.
		 */
		public static final boolean FAILED = !SUCCESS;
	}

	public static final class RespCode {
		/** 接口返回编码-成功1000代表成功 */
		public static final String SUCCESS = "1000";
		/** 接口返回编码-失败1001代表失败 */
		public static final String FAILED = "1001";
	}
}
