/*
 * Declares the bs_wpcl_log_data table for the "bs" system with just two columns, keyed by
 * wpcllog_inc.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 过程引擎日志数据表
 * 
 */
@DbMetaData
public class BsWpclLogDataTable extends Table {

	public BsWpclLogDataTable() {
		super("bs_wpcl_log_data","过程引擎日志数据表");
		setSystemCode("bs");
		
		//表字段
		addColumn(new Column("wpcllog_inc",BsColumnDescDef.WPCLLOG_INC,false));
		// wpcllog_data is the only column here without the false argument; the table has no
		// org_code, so wpcllog_inc alone must be unique.
		addColumn(new Column("wpcllog_data",BsColumnDescDef.WPCLLOG_DATA));
		
		//表索引
		addIndex(new Index("pk_bs_wpcl_log_data",IndexType.PRIMARY_KEY,new String[]{"wpcllog_inc"}));
	}
}
