/*
 * Describes the ims_job_log table to the Table base class. The constructor registers nine columns,
 * monthly partitioning on start_time and two indexes, and tags the table with system code
 * "system". Column codes are plain strings, so the partition and index settings must name them
 * exactly as they are added here.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/** 
 * 定时任务日志表定义
 */

@DbMetaData
public class ImsJobLogTable extends Table {

	public ImsJobLogTable() {
		super("ims_job_log", "\u5b9a\u65f6\u4efb\u52a1\u65e5\u5fd7\u8868");
		this.setSystemCode("system");
		// Only the first five columns pass false as a third argument; job_result, node_name and
		// remark use the two-argument form.
		this.addColumn(new Column("log_code", CoreColumnDescDef.LOG_CODE, false));
		this.addColumn(new Column("job_code", CoreColumnDescDef.JOB_CODE, false));
		this.addColumn(new Column("start_time", CoreColumnDescDef.START_TIME, false));
		this.addColumn(new Column("end_time", CoreColumnDescDef.END_TIME, false));
		// setDefValue is chained on what addColumn returns, which gives job_excute_st a default of
		// "s".
		this.addColumn(new Column("job_excute_st", CoreColumnDescDef.JOB_EXCUTE_ST, false)).setDefValue("s");
		this.addColumn(new Column("use_times", CoreColumnDescDef.USE_TIMES, false));
		this.addColumn(new Column("job_result", CoreColumnDescDef.JOB_RESULT));
		this.addColumn(new Column("node_name", CoreColumnDescDef.NODE_NAME));
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

		// The partition column start_time must match a column code registered above.
		this.setPartitionColumnCode("start_time");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(4);

		// Rows are keyed by log_code alone, while job_code gets a non-unique index so that many
		// log rows can share one job.
		this.addIndex(new Index("pk_ims_job_log", IndexType.PRIMARY_KEY, new String[] { "log_code" }));
		this.addIndex(new Index("ix_ims_job_log_job_code", IndexType.NON_UNIQUE, new String[] { "job_code" }));
	}

}
