/*
 * Declares the bs_wpcl_instruct table for the "bs" system: twelve columns keyed by instruct_code
 * alone, with the two setStore(false) columns added last.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 行为切换指令表
 * 
 */
@DbMetaData
public class BsWpclInstructTable extends Table {

	public BsWpclInstructTable() {
		super("bs_wpcl_instruct","行为切换指令表");
		setSystemCode("bs");
		
		//表字段
		addColumn(new Column("instruct_code",BsColumnDescDef.INSTRUCT_CODE,false));
		addColumn(new Column("instruct_name_key",BsColumnDescDef.INSTRUCT_NAME_KEY,false));
		addColumn(new Column("instruct_type",BsColumnDescDef.INSTRUCT_TYPE,false)).setDefValue(1);
		addColumn(new Column("api_code",BsColumnDescDef.API_CODE));
		addColumn(new Column("before_msg_key",BsColumnDescDef.BEFORE_MSG_KEY));
		// org_code and behavior_code are added without the false third argument and are not in the
		// key, so an instruct_code is unique across all org_code values.
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE));
		addColumn(new Column("behavior_code",BsColumnDescDef.BEHAVIOR_CODE));
		addColumn(new Column("is_preset",BsColumnDescDef.IS_PRESET,false)).setDefValue("n");
		addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// Both columns here are marked setStore(false), are appended after remark, and lie outside
		// the index.
		addColumn(new Column("instruct_name",BsColumnDescDef.INSTRUCT_NAME)).setStore(false);
		addColumn(new Column("before_msg_value",BsColumnDescDef.BEFORE_MSG_VALUE)).setStore(false);
		
		//表索引
		addIndex(new Index("pk_bs_wpcl_instruct",IndexType.PRIMARY_KEY,new String[]{"instruct_code"}));
	}
}
