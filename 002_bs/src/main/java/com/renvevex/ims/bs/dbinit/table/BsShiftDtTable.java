/*
 * Declares bs_shift_dt, the numbered detail rows of a shift under system code "bs". Its key is
 * shift_code, seq and org_code, and it has no other index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
* 类型名称	: 班次明细表
* 表 名	: bs_shift_dt
*/
@DbMetaData
public class BsShiftDtTable extends Table{
	
	public BsShiftDtTable() {
		super("bs_shift_dt","班次明细表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("shift_code", BsColumnDescDef.SHIFT_CODE,false));
		this.addColumn(new Column("seq", BsColumnDescDef.SEQ,false));
		// shift_b and shift_e are both built with false, while wday uses the two-argument form
		// like remark.
		this.addColumn(new Column("shift_b", BsColumnDescDef.SHIFT_B,false));
		this.addColumn(new Column("shift_e", BsColumnDescDef.SHIFT_E,false));
		this.addColumn(new Column("wday", BsColumnDescDef.WDAY));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// The first and last key columns match bs_shift's key of shift_code and org_code, with seq
		// between them; with this ordering, several rows per shift can be added by varying seq.
		this.addIndex(new Index("pk_bs_shift_dt",IndexType.PRIMARY_KEY,new String[]{"shift_code","seq","org_code"}));
	}
}
