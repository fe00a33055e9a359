/*
 * Declares bs_shift with six columns, keyed by shift_code and org_code, under system code "bs".
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
* 类型名称	: 班次主表
* 表 名	: bs_shift
*/
@DbMetaData
public class BsShiftTable extends Table{
	
	public BsShiftTable() {
		super("bs_shift","班次主表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("shift_code", BsColumnDescDef.SHIFT_CODE,false));
		this.addColumn(new Column("shift_name", BsColumnDescDef.SHIFT_NAME,false));
		// shift_type defaults to the integer 1 and is_valid to the string "y", so a new shift row
		// gets both values when none is given.
		this.addColumn(new Column("shift_type", BsColumnDescDef.SHIFT_TYPE,false)).setDefValue(1);
		this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// This table has a primary key and no other index.
		this.addIndex(new Index("pk_bs_shift",IndexType.PRIMARY_KEY,new String[]{"shift_code","org_code"}));
	}
}
