/*
 * Declares the ims_log_data table with two columns and a primary key on log_code, so each log_code
 * holds at most one log_data row. Unlike ims_log, which uses the same key column, it sets no
 * partitioning.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/** 
 * 系统日志附件表定义
 */

@DbMetaData
public class ImsLogDataTable extends Table {

	public ImsLogDataTable() {
		super("ims_log_data", "\u7cfb\u7edf\u65e5\u9644\u4ef6\u8868");
		this.setSystemCode("system");
		this.addColumn(new Column("log_code", CoreColumnDescDef.LOG_CODE, false));
		this.addColumn(new Column("log_data", CoreColumnDescDef.LOG_DATA));

		this.addIndex(new Index("pk_ims_log_data", IndexType.PRIMARY_KEY, new String[] { "log_code" }));
	}

}
