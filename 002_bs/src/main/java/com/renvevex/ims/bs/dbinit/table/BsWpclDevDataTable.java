/*
 * Declares the bs_wpcl_dev_data table for the "bs" system: nine columns keyed by dev_data_code and
 * org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 设备数据表
 * 
 */
@DbMetaData
public class BsWpclDevDataTable extends Table {

	public BsWpclDevDataTable() {
		super("bs_wpcl_dev_data","设备数据表");
		setSystemCode("bs");
		
		//表字段
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		// dev_data_code also appears in bs_wpcl_behavior_step, but there it is added without the
		// false third argument.
		addColumn(new Column("dev_data_code",BsColumnDescDef.DEV_DATA_CODE,false));
		addColumn(new Column("dev_data_name",BsColumnDescDef.DEV_DATA_NAME,false));
		// collect_code and collect_code_seq are added with the false argument but lie outside the
		// primary key, so two rows with the same pair can coexist if their dev_data_code differs.
		addColumn(new Column("collect_code",BsColumnDescDef.COLLECT_CODE,false));
		addColumn(new Column("collect_code_seq",BsColumnDescDef.COLLECT_CODE_SEQ,false));
		addColumn(new Column("dev_data_key",BsColumnDescDef.DEV_DATA_KEY));
		addColumn(new Column("analyze_api_code",BsColumnDescDef.ANALYZE_API_CODE));
		addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		
		//表索引
		addIndex(new Index("pk_bs_wpcl_dev_data",IndexType.PRIMARY_KEY,new String[]{"dev_data_code", "org_code"}));
	}
}
