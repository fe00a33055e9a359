/*
 * Declares the bs_wpcl_behavior main table for the "bs" system: fourteen columns keyed by
 * behavior_code and org_code, two of which (behavior_name, undo_api_name) are marked
 * setStore(false).
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 行为主表
 * 
 */
@DbMetaData
public class BsWpclBehaviorTable extends Table {

	public BsWpclBehaviorTable() {
		super("bs_wpcl_behavior","行为主表");
		setSystemCode("bs");
		
		//表字段
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		// behavior_code plus org_code is the whole primary key here; the step and struct tables
		// above also key on these two columns, alongside their sequence columns.
		addColumn(new Column("behavior_code",BsColumnDescDef.BEHAVIOR_CODE,false));
		addColumn(new Column("behavior_name_key",BsColumnDescDef.BEHAVIOR_NAME_KEY,false));
		addColumn(new Column("behavior_name",BsColumnDescDef.BEHAVIOR_NAME,false)).setStore(false);
		// trade is added without the false third argument, unlike every other column in this table
		// that is given a default.
		addColumn(new Column("trade",BsColumnDescDef.TRADE)).setDefValue(1);
		addColumn(new Column("force_undo",BsColumnDescDef.FORCE_UNDO,false)).setDefValue("n");
		addColumn(new Column("undo_api_code",BsColumnDescDef.UNDO_API_CODE));
		addColumn(new Column("undo_api_name",BsColumnDescDef.UNDO_API_NAME)).setStore(false);
		// behavior_type defaults to numeric 5, while the flag columns around it default to the
		// strings "n" or "y".
		addColumn(new Column("behavior_type",BsColumnDescDef.BEHAVIOR_TYPE,false)).setDefValue(5);
		addColumn(new Column("struct_info",BsColumnDescDef.STRUCT_INFO));
		addColumn(new Column("need_log",BsColumnDescDef.NEED_LOG,false)).setDefValue("n");
		addColumn(new Column("is_preset",BsColumnDescDef.IS_PRESET,false)).setDefValue("n");
		addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		
		//表索引
		addIndex(new Index("pk_bs_wpcl_behavior",IndexType.PRIMARY_KEY,new String[]{"behavior_code", "org_code"}));
	}
}
