/*
 * Declares the bs_exce table for system code "bs", with a composite primary key of exce_code and
 * org_code plus a non-unique index on updated_date.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsExceTable extends Table {

	public BsExceTable() {
		
		super("bs_exce", "异常编码表");
		
		setSystemCode("bs");
		
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("exce_code", BsColumnDescDef.EXCE_CODE, false));
		addColumn(new Column("exce_name_key", BsColumnDescDef.EXCE_NAME_KEY));
		addColumn(new Column("exce_name", BsColumnDescDef.EXCE_NAME, false));
		addColumn(new Column("exce_type_code", BsColumnDescDef.EXCE_TYPE_CODE));
		// exce_clas takes the number 2 as default while is_valid below takes the string "y", so
		// setDefValue is called with both numbers and strings.
		addColumn(new Column("exce_clas", BsColumnDescDef.EXCE_CLAS, false)).setDefValue(2);
	    addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));


		// The key pairs exce_code with org_code, so one exce_code may appear once for each
		// org_code, e.g. code E1 under two organisations gives two rows.
		addIndex(new Index("pk_bs_exce", IndexType.PRIMARY_KEY, new String[]{"exce_code", "org_code"}));
        addIndex(new Index("ix_bs_exce_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
	}

}
