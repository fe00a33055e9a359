/*
 * Declares the ims_log table with ten columns, monthly partitioning on log_time with cycle value
 * 4, and four indexes. The indexes are the primary key on log_code plus separate non-unique
 * indexes on menu_code, user_code and doc_code.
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
 * 系统日志表定义
 */

@DbMetaData
public class ImsLogTable extends Table {

	public ImsLogTable() {
		super("ims_log", "\u7cfb\u7edf\u65e5\u5fd7\u8868");
		this.setSystemCode("system");
		this.addColumn(new Column("log_code", CoreColumnDescDef.LOG_CODE, false));
		this.addColumn(new Column("log_time", CoreColumnDescDef.LOG_TIME, false));
		this.addColumn(new Column("log_type", CoreColumnDescDef.LOG_TYPE, false));
		this.addColumn(new Column("menu_code", CoreColumnDescDef.MENU_CODE));
		this.addColumn(new Column("doc_code", CoreColumnDescDef.DOC_CODE));
		this.addColumn(new Column("client_ip", CoreColumnDescDef.CLIENT_IP));
		// client_type gets a default of "w" even though it is added with the two-argument form.
		this.addColumn(new Column("client_type", CoreColumnDescDef.CLIENT_TYPE)).setDefValue("w");
		this.addColumn(new Column("active_url", CoreColumnDescDef.ACTIVE_URL));
		// user_code passes false as its third argument, like log_code, log_time and log_type,
		// while menu_code and doc_code do not, yet those two are still indexed below.
		this.addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE, false));
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

		// Uses the same partition settings as ims_job_log (MONTH, cycle value 4), but keyed on
		// log_time.
		this.setPartitionColumnCode("log_time");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(4);

		this.addIndex(new Index("pk_ims_log", IndexType.PRIMARY_KEY, new String[] { "log_code" }));
		// There are three single-column indexes rather than one composite one, so menu_code,
		// user_code and doc_code can each be looked up on its own.
		this.addIndex(new Index("ix_ims_log_menu_code", IndexType.NON_UNIQUE, new String[] { "menu_code" }));
		this.addIndex(new Index("ix_ims_log_user_code", IndexType.NON_UNIQUE, new String[] { "user_code" }));
		this.addIndex(new Index("ix_ims_log_doc_code", IndexType.NON_UNIQUE, new String[] { "doc_code" }));
	}

}
