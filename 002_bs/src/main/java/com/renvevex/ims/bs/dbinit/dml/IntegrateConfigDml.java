/*
 * Seeds the integrate_config table with default integration settings during database
 * initialisation. The constructor names the table and marks config_code as the key column. It then
 * queues one INSERT row per setting through the local add overload, which maps its six arguments
 * onto column names and passes the row to the inherited add.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

@DbMetaData
public class IntegrateConfigDml extends Dml {

	public IntegrateConfigDml() {
		super("integrate_config");

		// Every config_code queued below is distinct, so each setting maps to exactly one key.
		setKeyColumns(new String[] { "config_code" });

		// The config_ord values are spaced (1, 5, 6, 10, …) and rise with each call. Every value
		// here is an Integer tagged "number", except queue_merge_enabled.
		add(1, "save_ims_update_log", 1, "number", "记录其他系统调用IMS更新接口日志",
				"Record other system call IMS update log");
		add(5, "save_other_update_log", 1, "number", "记录IMS调用其他系统更新接口日志",
				"Record the IMS system call other system update log");
		add(6, "save_queue_merge_log", 1, "number", "记录交易队列合并日志",
				"Record transaction queue merge log");
		add(10, "queue_max_try_count", 5, "number", "单一交易的最大提交次数",
				"Maximum number for a single transaction");
		add(15, "single_req_mqx_count", 500, "number", "单一请求的最大记录数",
				"Maximum number of records per request");
		add(20, "queue_process_interval", 60, "number", "交易队列处理间隔时间",
				"Transaction queue processing interval");
		// This is the only string-typed setting: config_value is "n" and config_value_type is
		// "string", so readers must not parse it as a number.
		add(24, "queue_merge_enabled", "n", "string", "启用交易队列合并",
				"Enable transaction queue merge");
		add(25, "queue_merge_max_count", 500, "number", "交易队列合并的最大记录数",
				"Maximum number of merged in the queue");
		add(26, "queue_merge_interval", 120, "number", "交易队列合并间隔时间",
				"Transaction queue merge interval");
		add(36, "custom_job1_interval", 10, "number", "自定义定时任务间隔时间",
				"Custom Job task interval");
		add(37, "docking_brand", 99, "number", "对接品牌",
				"docking brand");
	}

	/**
	 * Builds one INSERT row and stores configVal as given, so its Java type (Integer or String)
	 * has to agree with configValType. It returns whatever the inherited add returns for that row.
	 */
	public ScriptParams add(int configOrd, String configCode, Object configVal, String configValType, String configNameZh, String configNameEn) {
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
		dataRow.setObject("config_ord", configOrd);
		dataRow.setObject("config_code", configCode);
		dataRow.setObject("config_value", configVal);
		dataRow.setObject("config_value_type", configValType);
		dataRow.setObject("config_name_zh", configNameZh);
		dataRow.setObject("config_name_en", configNameEn);
		return super.add(dataRow);
	}

}
