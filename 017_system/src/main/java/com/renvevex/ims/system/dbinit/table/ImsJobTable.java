/*
 * Declares the ims_job table schema in the constructor. It adds thirteen columns with several
 * defaults, a primary key on job_code and a non-unique index on job_name_key, and tags the table
 * with system code "system".
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/** 
 * 定时任务表定义
 */

@DbMetaData
public class ImsJobTable extends Table {

	public ImsJobTable() {
		super("ims_job", "\u5b9a\u65f6\u4efb\u52a1\u8868");
		this.setSystemCode("system");
		this.addColumn(new Column("job_code", CoreColumnDescDef.JOB_CODE, false));
		this.addColumn(new Column("job_status", CoreColumnDescDef.JOB_STATUS, false)).setDefValue("s");
		// node_name here is marked setStore(false), unlike node_name in ims_job_log, which is
		// added without that call.
		this.addColumn(new Column("node_name", CoreColumnDescDef.NODE_NAME)).setStore(false);
		this.addColumn(new Column("job_cron", CoreColumnDescDef.JOB_CRON));
		// job_name_key reuses the MESSAGE_KEY description constant and is the column indexed
		// below, while job_name next to it carries setStore(false).
		this.addColumn(new Column("job_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
		this.addColumn(new Column("job_name", CoreColumnDescDef.JOB_NAME)).setStore(false);
		// job_impl_type defaults to the word "bean" rather than a single letter like the other
		// defaults.
		this.addColumn(new Column("job_impl_type", CoreColumnDescDef.JOB_IMPL_TYPE, false)).setDefValue("bean");
		this.addColumn(new Column("job_entrance", CoreColumnDescDef.JOB_ENTRANCE));
		this.addColumn(new Column("job_option", CoreColumnDescDef.JOB_OPTION));
		this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET, false)).setDefValue("n");
		// system_code is a row column here, separate from the setSystemCode("system") call made on
		// the table itself.
		this.addColumn(new Column("system_code", CoreColumnDescDef.SYSTEM_CODE, false));
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

		this.addIndex(new Index("pk_ims_job", IndexType.PRIMARY_KEY, new String[] { "job_code" }));
		this.addIndex(new Index("ix_ims_job_name_key", IndexType.NON_UNIQUE, new String[] { "job_name_key" }));
	}

}
