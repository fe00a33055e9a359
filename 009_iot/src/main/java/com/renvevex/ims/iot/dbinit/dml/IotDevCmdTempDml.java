/*
 * Lists the command templates passed to the inherited add, one call per command: a code, a display
 * name, a device type code and a JSON resource path whose file name repeats the command code.
 */
package com.renvevex.ims.iot.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.iot.util.BaseIotDevCmdTempDml;

/**
 * IOT_DEV_CMD_TEMP插入语句集合
 *
 */
@DbMetaData
public class IotDevCmdTempDml extends BaseIotDevCmdTempDml {

	public IotDevCmdTempDml() {
		// The third arguments ALARM01, IBOX and SMT match device type codes added in
		// IotDevTypeDml.
		this.add("ALARM01-001", "开灯指令", "ALARM01",
				"com/renvevex/ims/iot/dbinit/resource/command/ALARM01-001.json");

		this.add("ALARM01-002", "关灯指令", "ALARM01",
				"com/renvevex/ims/iot/dbinit/resource/command/ALARM01-002.json");

		this.add("IBOX-001", "IBOX开机指令", "IBOX",
				"com/renvevex/ims/iot/dbinit/resource/command/IBOX-001.json");

		this.add("IBOX-002", "IBOX停机指令", "IBOX",
				"com/renvevex/ims/iot/dbinit/resource/command/IBOX-002.json");

		this.add("SMT-001", "SMT清零指令", "SMT",
				"com/renvevex/ims/iot/dbinit/resource/command/SMT-001.json");
	}

}
