/*
 * Declares the bs_wpcl_loc table for the "bs" system: fourteen columns keyed by loc_code and
 * org_code, the last two marked setStore(false).
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 硬件位置主表
 * 
 */
@DbMetaData
public class BsWpclLocTable extends Table {

	public BsWpclLocTable() {
		super("bs_wpcl_loc","硬件位置主表");
		setSystemCode("bs");
		
		//表字段
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		addColumn(new Column("loc_code",BsColumnDescDef.LOC_CODE,false));
		addColumn(new Column("loc_name_key",BsColumnDescDef.LOC_NAME_KEY,false));
		// behavior_code and def_behavior_code are separate columns, both added with the false
		// argument and neither part of the key.
		addColumn(new Column("behavior_code",BsColumnDescDef.BEHAVIOR_CODE,false));
		addColumn(new Column("def_behavior_code",BsColumnDescDef.DEF_BEHAVIOR_CODE,false));
		addColumn(new Column("hardware_type",BsColumnDescDef.HARDWARE_TYPE,false)).setDefValue(1);
		addColumn(new Column("need_print",BsColumnDescDef.NEED_PRINT,false)).setDefValue("n");
		addColumn(new Column("print_direction",BsColumnDescDef.PRINT_DIRECTION,false)).setDefValue(1);
		// behavior_chg_stat is the only column here whose default is numeric 0; the other numeric
		// defaults in this table are 1.
		addColumn(new Column("behavior_chg_stat",BsColumnDescDef.BEHAVIOR_CHG_STAT,false)).setDefValue(0);
		addColumn(new Column("is_preset",BsColumnDescDef.IS_PRESET,false)).setDefValue("n");
		addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// def_behavior_name and loc_name are appended after remark and marked setStore(false).
		addColumn(new Column("def_behavior_name",BsColumnDescDef.DEF_BEHAVIOR_NAME)).setStore(false);
		addColumn(new Column("loc_name",BsColumnDescDef.LOC_NAME)).setStore(false);
		
		//表索引
		addIndex(new Index("pk_bs_wpcl_loc",IndexType.PRIMARY_KEY,new String[]{"loc_code","org_code"}));
	}
}
