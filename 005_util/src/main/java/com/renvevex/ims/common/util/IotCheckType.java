/*
 * Declares one check flag, IotDev.IOT_DEV_NOT_EXIT_COLLECT, as bit 1 << 9 (512).
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.util.ParamCheckType;

public class IotCheckType {
	/**
	 * 机联网过滤条件
	 */
	public static class IotDev extends ParamCheckType {
		/** 机联网采集，机联网设备存在设备档案 */
		public static final long IOT_DEV_NOT_EXIT_COLLECT = 1 << 9;

	}
	

}
