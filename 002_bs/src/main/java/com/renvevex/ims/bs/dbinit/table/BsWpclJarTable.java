/*
 * Declares the bs_wpcl_jar table for the "bs" system: six columns keyed by version_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * Jar包版本表
 * 
 */
@DbMetaData
public class BsWpclJarTable extends Table {

	public BsWpclJarTable() {
		super("bs_wpcl_jar","JAR包版本表");
		setSystemCode("bs");
		
		//表字段
		addColumn(new Column("version_code",BsColumnDescDef.VERSION_CODE,false));
		addColumn(new Column("version_name",BsColumnDescDef.VERSION_NAME,false));
		// is_valid defaults to "n" here, whereas every other table in this package that has
		// is_valid defaults it to "y".
		addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("n");
		// jar_load_stat defaults to numeric 1, and loaded_date below is added without the false
		// argument.
		addColumn(new Column("jar_load_stat",BsColumnDescDef.JAR_LOAD_STAT,false)).setDefValue(1);
		addColumn(new Column("loaded_date",BsColumnDescDef.LOADED_DATE));
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		
		//表索引
		addIndex(new Index("pk_bs_wpcl_jar",IndexType.PRIMARY_KEY,new String[]{"version_code"}));
	}
}
