/*
 * Declares the bs_wpcl_locdef_behavior table for the "bs" system: seven columns keyed by
 * locdec_obj_type, locdec_obj_code, loc_code and org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 硬件位置默认行为表
 * 
 */
@DbMetaData
public class BsWpclLocdefBehaviorTable extends Table {

	public BsWpclLocdefBehaviorTable() {
		super("bs_wpcl_locdef_behavior","硬件位置默认行为表");
		setSystemCode("bs");
		
		//表字段
		addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		// locdec_obj_type defaults to numeric 1 and is part of the key, so one loc_code can hold
		// one row per (type, object code) pair. For example, type 1 and type 2 with the same
		// object code are distinct rows.
		addColumn(new Column("locdec_obj_type",BsColumnDescDef.LOCDEC_OBJ_TYPE,false)).setDefValue(1);
		addColumn(new Column("locdec_obj_code",BsColumnDescDef.LOCDEC_OBJ_CODE,false));
		addColumn(new Column("loc_code",BsColumnDescDef.LOC_CODE,false));
		// behavior_code is outside the key, so each key combination holds a single behavior_code.
		addColumn(new Column("behavior_code",BsColumnDescDef.BEHAVIOR_CODE,false));
		addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		addColumn(new Column("remark",BsColumnDescDef.REMARK));
		
		//表索引
		addIndex(new Index("pk_bs_wpcl_locdef_behavior",IndexType.PRIMARY_KEY,new String[]{"locdec_obj_type", "locdec_obj_code", "loc_code", "org_code"}));
	}
}
