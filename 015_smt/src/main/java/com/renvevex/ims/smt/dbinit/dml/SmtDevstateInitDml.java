/*
 * Seeds table smt_devstate_init with machine state codes for two equipment brands, each code
 * carrying a description and a numeric state_type. The constructor names the table and declares
 * brand plus code as the key. It then calls the local four-argument add once per code. That helper
 * turns the arguments into an INSERT_OR_UPDATE ScriptParams row and passes it to the inherited
 * single-argument add.
 */
package com.renvevex.ims.smt.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 设备状态码初始化数据
 */
@DbMetaData
public class SmtDevstateInitDml extends Dml {
	public SmtDevstateInitDml() {
		super("smt_devstate_init");

		// Because the key is brand plus code, the same state_code string may appear under two
		// brands as separate rows.
		setKeyColumns(
				new String[] {"ds_brand_name", "state_code"});

		// The Java literal "PRD\\Default" holds a single backslash, so the stored text is
		// PRD\Default.
		add("SIEMENS ASM", "1000", "PRD\\Default", 1 );
		add("SIEMENS ASM", "1100", "PRD\\Regular work", 1 );
		add("SIEMENS ASM", "11a1", "PRD\\Regular work:Hardware occupied", 1 );
		add("SIEMENS ASM", "11b1", "PRD\\Pass-Through", 1 );
		add("SIEMENS ASM", "2000", "SBY\\Default", 2 );
		add("SIEMENS ASM", "20a0", "SBY\\External data missing", 2 );
		add("SIEMENS ASM", "22a0", "SBY\\No product:Blocked", 2 );
		add("SIEMENS ASM", "22b0", "SBY\\No product:Starved", 2 );
		add("SIEMENS ASM", "22b1", "SBY\\No product:No consumables", 2 );
		add("SIEMENS ASM", "2300", "SBY\\No support tool", 2 );
		add("SIEMENS ASM", "2400", "SBY\\Associated cluster module down", 2 );
		add("SIEMENS ASM", "2500", "SBY\\No host", 2 );
		// ENG is type 4. The other ASM rows use 1 for PRD, 2 for SBY, and 3 for USD,
		// non-scheduled, power-off and unknown states.
		add("SIEMENS ASM", "3000", "ENG\\Default", 4 );
		add("SIEMENS ASM", "5000", "Unscheduled Downtime(USD)", 3 );
		add("SIEMENS ASM", "50e1", "USD\\Assist", 3 );
		add("SIEMENS ASM", "50e2", "USD\\Emergency stop", 3 );
		add("SIEMENS ASM", "50s1", "USD\\Wo product defined", 3 );
		add("SIEMENS ASM", "50s2", "USD\\Skipped work instructions", 3 );
		add("SIEMENS ASM", "50s3", "USD\\Setup mismatch", 3 );
		add("SIEMENS ASM", "6000", "Non Scheduled Time", 3 );
		add("SIEMENS ASM", "65a0", "Power off", 3 );
		add("SIEMENS ASM", "60a0", "Unknown", 3 );

		// Panasonic codes are the single digits 0 to 5. Running is type 1, Waiting 2 and Exhaust
		// 3, while Error, Reserved and change-over all share type 4.
		add("PANASONIC CIM", "0", "Running", 1 );
		add("PANASONIC CIM", "1", "Waiting", 2 );
		add("PANASONIC CIM", "2", "Exhaust", 3 );
		add("PANASONIC CIM", "3", "Error", 4 );
		add("PANASONIC CIM", "4", "Reserved", 4 );
		add("PANASONIC CIM", "5", "Product change over", 4 );
	}

	/**
	 * Returns the same row it queued.
	 */
	public ScriptParams add(
			String dsBrandName, String stateCode, String stateDesc, Integer stateType
			) {
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ds_brand_name", dsBrandName);
		dataRow.setString("state_code", stateCode);
		dataRow.setString("state_desc", stateDesc);
		dataRow.setInt("state_type", stateType);
		// This call resolves to the inherited add(ScriptParams), not to this method, because the
		// single ScriptParams argument matches that overload rather than the four-argument one.
		add(dataRow);
		return dataRow;
	}
}
